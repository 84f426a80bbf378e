package com.pelvitra.camview

import android.content.Context

/** Historique des dernières sources regardées (chaînes TV, caméras). */
object Recents {
    private const val MAX = 12

    /** Met la source en tête de liste (« tv:id » ou « cam:id »), sans doublon. */
    fun add(ctx: Context, tv: Boolean, id: String) {
        val p = ctx.getSharedPreferences("recents", Context.MODE_PRIVATE)
        val item = (if (tv) "tv:" else "cam:") + id
        val list = (p.getString("list", "") ?: "").split('\n').filter { it.isNotEmpty() && it != item }
        p.edit().putString("list", (listOf(item) + list).take(MAX).joinToString("\n")).apply()
    }
}
