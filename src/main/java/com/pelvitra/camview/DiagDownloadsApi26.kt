package com.pelvitra.camview

import android.content.Context

/** Écriture dans Téléchargements. */
object DiagDownloadsApi26 {
    fun save(ctx: Context, name: String, bytes: ByteArray): Boolean = TODO()
}
