package com.pelvitra.camview.profile

import android.content.Context
import org.json.JSONObject

/** Banc d'essai de la box. */
class BoxProfile(private val o: JSONObject) {
    /** La date de l'essai puis chaque résultat relevé ("résultats" : libellé → valeur). */
    fun diagLines(): List<String> {
        val r = o.optJSONObject("results") ?: JSONObject()
        return listOf("fait le " + java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.FRANCE)
            .format(java.util.Date(o.optLong("at")))) + r.keys().asSequence().map { "$it : ${r.get(it)}" }
    }

    companion object {
        /** Le banc d'essai gardé (préférences "boxprofile", clé "bench"), null s'il n'a pas été fait. */
        fun load(ctx: Context): BoxProfile? =
            ctx.getSharedPreferences("boxprofile", Context.MODE_PRIVATE).getString("bench", null)
                ?.let { runCatching { BoxProfile(JSONObject(it)) }.getOrNull() }
    }
}
