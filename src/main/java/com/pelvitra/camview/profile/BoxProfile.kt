package com.pelvitra.camview.profile

import android.content.Context

/** Banc d'essai de la box. */
class BoxProfile {
    fun diagLines(): List<String> = TODO()
    companion object {
        fun load(ctx: Context): BoxProfile? = TODO()
    }
}
