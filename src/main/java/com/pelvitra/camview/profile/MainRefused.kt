package com.pelvitra.camview.profile

import android.content.Context
import com.pelvitra.camview.CameraStore

/** Caméras dont le flux principal a été refusé. */
object MainRefused {
    /**
     * Caméras retenues en sous-flux parce que leur flux principal a été refusé (préférences
     * "mainrefused" : id → date) ; "aucune" quand rien n'est retenu.
     */
    fun label(ctx: Context): String {
        val kept = ctx.getSharedPreferences("mainrefused", Context.MODE_PRIVATE).all
        if (kept.isEmpty()) return "aucune"
        val names = CameraStore.load(ctx).associate { it.id to it.name }
        val fmt = java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.FRANCE)
        return kept.entries.joinToString(", ") { (id, at) ->
            "${names[id] ?: id} (depuis le ${fmt.format(java.util.Date((at as? Long) ?: 0L))})"
        }
    }
}
