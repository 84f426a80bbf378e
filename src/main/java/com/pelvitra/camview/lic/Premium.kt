package com.pelvitra.camview.lic

import android.content.Context
import org.json.JSONObject

/** Premium (build Play) et échanges avec le serveur des licences. */
object Premium {
    class Info(val lifetime: Boolean, val expires: Long)
    fun current(ctx: Context): Info? = TODO()
    fun inGrace(ctx: Context): Boolean = TODO()
    fun label(i: Info): String = TODO()
    fun lastStatus(ctx: Context): String? = TODO()
    fun post(path: String, json: JSONObject): Pair<Int, JSONObject> = TODO()
    fun testReset(ctx: Context) { TODO() }
}
