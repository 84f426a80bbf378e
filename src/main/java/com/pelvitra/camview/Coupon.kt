package com.pelvitra.camview

import android.app.Activity
import android.content.Intent

/** Renouvellement et obtention d'un code de licence. */
object Coupon {
    /** « Renouveler » (avis de fin de licence) : l'écran de licence, dont le QR mène au renouvellement. */
    fun renewAction(a: Activity) { a.startActivity(Intent(a, LicenseActivity::class.java)) }
}

/** « Obtenir un code » (ou « Premium » sur la build Play) : l'écran de licence (ou Premium). */
fun getCodeAction(a: Activity) { a.startActivity(Intent(a, LicenseActivity::class.java)) }
