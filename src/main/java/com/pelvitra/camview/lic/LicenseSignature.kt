package com.pelvitra.camview.lic

import android.content.Context

/** Empreinte du certificat de signature de l'appli installée. */
object LicenseSignature {
    fun signature(ctx: Context): String = TODO()
}
