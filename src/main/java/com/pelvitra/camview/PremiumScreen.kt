package com.pelvitra.camview

import android.app.Activity

/** Écran Premium de la build Play. */
class PremiumScreen(private val a: Activity, private val reason: String?) {
    fun refresh() { TODO() }
}
