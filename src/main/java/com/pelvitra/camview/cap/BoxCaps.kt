package com.pelvitra.camview.cap

import android.content.Context

/** Capacités de décodage de la box. */
object BoxCaps {
    class Codec(val name: String, val maxW: Int, val maxH: Int, val pxRate: Long)
    class Info(val soc: String, val ramMb: Long, val freeMb: Long, val lowRam: Boolean, val h264: Codec?, val h265: Codec?, val instances: Int)
    class Measured(val sub: Int, val subCapped: Boolean, val main: Int, val mainLabel: String, val at: Long, val subStop: String, val mainStop: String)
    fun info(ctx: Context): Info = TODO()
    fun measured(ctx: Context): Measured? = TODO()
    fun maxView(ctx: Context): Int = TODO()
}
