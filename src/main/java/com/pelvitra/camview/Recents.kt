package com.pelvitra.camview

import android.content.Context

/** Historique des dernières sources regardées (chaînes TV, caméras). */
object Recents {
    fun add(ctx: Context, tv: Boolean, id: String) { TODO("Recents.add") }
}
