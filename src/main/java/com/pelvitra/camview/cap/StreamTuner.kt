package com.pelvitra.camview.cap

import android.content.Context

/** Réglage automatique des flux des caméras. */
object StreamTuner {
    class Result(val tuned: Int, val kept: Int, val failed: Int, val notes: List<String>)
    fun adapt(ctx: Context, wallEnabled: Boolean): Result = TODO()
    fun status(ctx: Context): String = TODO()
}
