package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.view.View
import java.util.Locale

/** Textes de l'interface : clés en français, traductions anglaises et arabes. */
object L {
    /** Langue courante ("fr", "en" ou "ar"), relue des réglages par [apply]. */
    @Volatile private var cur = "fr"

    val lang: String get() = cur
    val locale: Locale get() = when (cur) { "en" -> Locale.ENGLISH; "ar" -> Locale("ar"); else -> Locale.FRENCH }
    val rtl: Boolean get() = cur == "ar"

    /** Traduction de la clé française ; le français reste quand la traduction manque. */
    fun t(fr: String): String = when (cur) {
        "en" -> EnTv.map[fr]
        "ar" -> ArTv.map[fr]
        else -> null
    } ?: fr

    fun f(fr: String, vararg args: Any?): String = String.format(locale, t(fr), *args)

    /** Relit la langue des réglages (une langue inconnue retombe sur le français). */
    fun load(ctx: Context) {
        cur = AppSettings.load(ctx).language.takeIf { it == "en" || it == "ar" } ?: "fr"
    }

    /** Langue des réglages + sens d'écriture de la fenêtre (droite à gauche en arabe). */
    fun apply(a: Activity) {
        load(a)
        a.window?.decorView?.layoutDirection = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    }
}
