package com.pelvitra.camview.profile

import android.content.Context

/** Caméras dont le flux principal a été refusé. */
object MainRefused {
    fun label(ctx: Context): String = TODO()
}
