package com.pelvitra.camview

import android.content.Context

/** Entrées HDMI de la TV. */
object TvInputs {
    fun all(ctx: Context): List<String> = TODO()
    fun inTiles(ctx: Context): Boolean = TODO()
    fun inTilesDefault(ctx: Context): Boolean = TODO()
}
