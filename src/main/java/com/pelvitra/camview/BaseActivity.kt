package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.pelvitra.camview.lic.Access

/** Écran de base : langue, sens d'écriture et contrôle de la licence. */
open class BaseActivity : Activity() {
    /** Vrai pour un écran accessible sans licence (l'écran de licence lui-même). */
    open val licenseFree = false

    /** Vrai si cet écran a ouvert l'écran de licence (fin d'essai ou de licence). */
    protected var sentToLicense = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        L.apply(this)
        if (!licenseFree) sentToLicense = licenseGate()
    }

    /**
     * Fin d'essai ou de licence : l'écran de licence s'ouvre une fois par fin (retenue par la
     * date de début d'essai ou le jour de fin de la licence). L'extra "stay" de l'accueil dit
     * que l'usager a choisi le mode Gratuit : la fin est retenue, sans nouvelle ouverture.
     */
    private fun licenseGate(): Boolean {
        val st = Access.state(this)
        if (!st.free) return false
        val lic = st.license
        val reason = if (lic != null) "year_end" else "trial_end"
        val key = if (lic != null) "year_" + lic.endDay else "trial_" + Access.trialStart(this) / 86_400_000L
        val p = getSharedPreferences("gate", Context.MODE_PRIVATE)
        if (p.getBoolean(key, false)) return false
        p.edit().putBoolean(key, true).apply()
        if (intent.getBooleanExtra("stay", false)) return false
        Diag.log("Licence : $reason → écran de licence")
        startActivity(Intent(this, LicenseActivity::class.java).putExtra(LicenseActivity.EXTRA_REASON, reason))
        return true
    }
}
