package com.pelvitra.camview

import android.app.Activity
import java.util.Locale

/** Textes de l'interface : clés en français, traductions anglaises et arabes. */
object L {
    val lang: String get() = TODO("L.lang")
    val locale: Locale get() = TODO("L.locale")
    val rtl: Boolean get() = TODO("L.rtl")
    fun t(fr: String): String = TODO("L.t")
    fun f(fr: String, vararg args: Any?): String = TODO("L.f")
    fun apply(a: Activity) { TODO("L.apply") }
}
