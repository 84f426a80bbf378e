package com.pelvitra.camview

import android.app.Activity

/** Renouvellement et obtention d'un code de licence. */
object Coupon {
    fun renewAction(a: Activity) { TODO() }
}

/** « Obtenir un code » (ou « Premium » sur la build Play). */
fun getCodeAction(a: Activity) { TODO() }
