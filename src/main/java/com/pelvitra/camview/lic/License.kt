package com.pelvitra.camview.lic

import android.content.Context

/** Licence de cette box (ticket GC1- signé). */
object License {
    class Info(val cams: Int, val plus: Boolean, val lifetime: Boolean, val endDay: Long) {
        fun daysLeft(now: Long): Int = TODO()
        fun endLabel(): String? = TODO()
        fun expired(now: Long): Boolean = TODO()
    }
    fun deviceCode(ctx: Context): String = TODO()
    fun activate(ctx: Context, code: String): String? = TODO()
    fun current(ctx: Context): Info? = TODO()
    fun stored(ctx: Context): String? = TODO()
    fun label(ctx: Context): String = TODO()
    fun testReset() { TODO() }
}
