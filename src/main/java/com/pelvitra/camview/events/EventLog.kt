package com.pelvitra.camview.events

import android.content.Context
import org.json.JSONArray

/** Historique des événements, le plus récent d'abord. */
object EventLog {
    /**
     * Lit l'historique gardé (préférences "events", clé "log" : tableau JSON de regroupements
     * {camId, camName, time, last, count, kind}). Vide quand rien n'a été gardé ; une entrée
     * illisible ou d'un type inconnu est ignorée.
     */
    fun all(ctx: Context): List<EventEntry> {
        val a = runCatching {
            JSONArray(ctx.getSharedPreferences("events", Context.MODE_PRIVATE).getString("log", null) ?: "[]")
        }.getOrDefault(JSONArray())
        return (0 until a.length()).mapNotNull { i ->
            runCatching {
                val o = a.getJSONObject(i)
                EventEntry(o.getString("camId"), o.optString("camName"), o.getLong("time"),
                    o.optLong("last", o.getLong("time")), o.optInt("count", 1), EvKind.valueOf(o.getString("kind")))
            }.getOrNull()
        }.sortedByDescending { it.time }
    }
}
