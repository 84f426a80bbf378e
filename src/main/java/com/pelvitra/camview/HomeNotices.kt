package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import com.pelvitra.camview.lic.Access

/**
 * Avis d'accueil :
 *   - licence : un avis par franchissement (15 j, 3 j), le jour de la fin, puis rien ;
 *   - mode Gratuit : s'il reste des caméras en pause, un bandeau court rappelle ce qui est
 *     en pause et la solution, une seule fois.
 */
object HomeNotices {
    private const val PREFS = "notices"

    /** Horloge injectable (tests) ; null en production. */
    @JvmStatic
    @Volatile
    var testNow: Long? = null
    /**
     * A non-null testNow replaces the system clock for daysLeft.
     */
    private fun now() = testNow ?: System.currentTimeMillis()

    @JvmStatic
    @Volatile
    var delayMs = 4000L

    /** Vrai si une info a été montrée. */
    fun maybeShow(a: Activity): Boolean {
        // The licence notice takes priority. At most one notice appears per call, and the update
        // check runs only when neither notice was shown.
        if (licenceEnd(a)) return true
        if (freeInfo(a)) return true
        // Rien à montrer : on contrôle la présence d'une mise à jour.
        UpdateCheck.check(a)
        return false
    }

    /** Franchissement déjà atteint pour [left] jours restants, ou null si aucun. */
    fun stage(left: Int): Int? = when {
        left < 0 -> null
        left == 0 -> 0
        left <= 3 -> 3
        left <= 15 -> 15
        else -> null
    }

    private fun licenceEnd(a: Activity): Boolean {
        val st = Access.state(a)
        if (st.kind != Access.Kind.LICENSED) return false
        val lic = st.license ?: return false
        if (lic.lifetime) return false
        val left = lic.daysLeft(now())
        val s = stage(left) ?: return false
        val prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Clé par date de fin : une licence avec une autre date de fin rouvre les avis.
        val key = "end_" + lic.endDay
        // The default 99 means no notice has been shown yet for this end date. A notice appears
        // only when the stage drops below the stored one. Stored 15 with 2 days left gives stage
        // 3, which shows; 10 days left gives 15, which is skipped. Once 0 is stored, nothing more
        // appears.
        if (s >= prefs.getInt(key, 99)) return false
        val title = if (left == 0) L.t("Votre licence se termine aujourd'hui")
                    else L.f("Votre licence se termine dans %d jours (le %s)", left, lic.endLabel())
        val shown = Notice.show(a, "⏳", title,
            L.f("Ensuite %s repasse en mode Gratuit (%d caméras). Rien n'est effacé ; un nouveau code remet tout.", appName(), 2),
            listOf(Notice.Action(L.t("Renouveler"), primary = true) { Coupon.renewAction(a) },
                   Notice.Action(L.t("Plus tard"))))
        if (shown == null) return false           // non montré : on retentera au retour
        prefs.edit().putInt(key, s).apply()
        Diag.log("Licence : avis de fin (" + left + " jour(s) restant(s), fin le " + lic.endLabel() + ")")
        return true
    }

    private fun freeInfo(a: Activity): Boolean {
        if (!Access.state(a).free) return false
        val paused = CameraStore.paused(a)
        if (paused == 0) return false             // rien en pause : rien à signaler
        val prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This flag is set once and never cleared here, so the banner appears a single time even
        // if the number of paused cameras changes later.
        if (prefs.getBoolean("freeInfo", false)) return false
        val play = Access.play
        val shown = Notice.show(a, "ⓘ",
            L.f("Mode Gratuit : %d caméras en direct. Les %d autres sont gardées, en pause.", 2, paused),
            L.t(if (play) "Premium les remet toutes en direct, avec les alertes par-dessus les autres applis."
                else "Une licence (1 an ou à vie) les remet toutes en direct, avec les alertes par-dessus les autres applis."),
            listOf(Notice.Action(L.t(if (play) "Premium" else "Obtenir un code"), primary = true) { getCodeAction(a) },
                   Notice.Action(L.t("Plus tard"))))
        if (shown == null) return false           // non montré : on retentera au retour
        prefs.edit().putBoolean("freeInfo", true).apply()
        return true
    }

    private fun appName(): String = "GraviCam+"
}
