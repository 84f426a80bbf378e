/*
 * Sets one full-screen text view as the activity's content when constructed; nothing is shown
 * until refresh fills it from the access state and the Premium purchase.
 */
package com.pelvitra.camview

import android.app.Activity
import android.widget.TextView
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.lic.Premium

/** Écran Premium de la build Play : l'état de l'accès et de l'achat Premium. */
class PremiumScreen(private val a: Activity, private val reason: String?) {
    private val text = TextView(a).apply {
        textSize = 20f; setTextColor(0xFFFFFFFF.toInt()); setBackgroundColor(0xFF111214.toInt())
        val p = (48 * a.resources.displayMetrics.density).toInt(); setPadding(p, p, p, p)
    }

    init { a.setContentView(text) }

    fun refresh() {
        // Only the reason "trial_end" adds the trial line; a null reason or any other value shows
        // just the two status lines.
        text.text = (if (reason == "trial_end") L.t("Essai Premium terminé") + "\n" else "") +
            Access.userLabel(a) + "\n" +
            (Premium.current(a)?.let { Premium.label(it) } ?: L.t("Achat Premium : non payé"))
    }
}
