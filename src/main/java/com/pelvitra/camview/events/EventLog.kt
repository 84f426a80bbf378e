package com.pelvitra.camview.events

import android.content.Context

/** Historique des événements, le plus récent d'abord. */
object EventLog {
    fun all(ctx: Context): List<EventEntry> = TODO()
}
