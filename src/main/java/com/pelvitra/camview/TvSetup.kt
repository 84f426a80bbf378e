package com.pelvitra.camview

import android.content.Context

/** Réglage de la source TV (web) et lignes de diagnostic. */
object TvSetup {
    fun webGet(ctx: Context): String = TODO()
    fun webSet(ctx: Context, json: String): String = TODO()
    fun webUpload(ctx: Context, text: String): String = TODO()
    fun maskUrl(url: String): String = TODO()
    fun diagLines(ctx: Context): List<String> = TODO()
}
