package com.pelvitra.camview.web

import android.content.Context

/** Routes JSON et binaires supplémentaires du tableau de bord. */
class DashboardApi(private val ctx: Context) {
    fun json(method: String, path: String, q: Map<String, String>, body: String): String? = TODO()
    fun binary(path: String, q: Map<String, String>): Pair<String, ByteArray>? = TODO()
}
