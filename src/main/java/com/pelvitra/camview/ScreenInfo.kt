package com.pelvitra.camview

import android.content.Context

/** Sortie vidéo de la box. */
object ScreenInfo {
    fun get(ctx: Context): Any = TODO()
}
