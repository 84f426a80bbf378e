package com.pelvitra.camview.profile

import android.content.Context

/** Certification de l'appareil et sortie HDR. */
class Trust {
    fun label(): String = TODO()
    companion object {
        fun get(ctx: Context): Trust = TODO()
        fun hdrLabel(ctx: Context): String = TODO()
    }
}
