package com.pelvitra.camview

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** Menu latéral : liens vers les écrans. */
class SideNav(private val a: Activity, private val current: Item) : LinearLayout(a) {
    enum class Item(val icon: String, val label: String) { HOME("⌂", "Accueil"), TV("▶", "TV"), LICENSE("🔑", "Licence") }

    private val d = a.resources.displayMetrics.density
    private val views = HashMap<Item, TextView>()

    init {
        orientation = VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        setBackgroundColor(PAGE); setPadding(0, (24 * d).toInt(), 0, 0)
        for (item in Item.values()) {
            val v = TextView(a).apply {
                text = item.icon; textSize = 22f; gravity = Gravity.CENTER
                contentDescription = L.t(item.label)
                setTextColor(if (item == current) RED else 0xFFE5E5EA.toInt())
                isFocusable = true; isClickable = true
                background = GradientDrawable().apply { cornerRadius = 12 * d; setColor(0) }
                setOnFocusChangeListener { v, f -> (v.background as GradientDrawable).setColor(if (f) 0xFF2A2B30.toInt() else 0) }
                setOnClickListener { open(item) }
            }
            views[item] = v
            addView(v, LayoutParams((44 * d).toInt(), (44 * d).toInt()).apply { bottomMargin = (10 * d).toInt() })
        }
    }

    /** Ouvre l'écran de l'entrée ; l'entrée courante ne fait rien (on y est déjà). */
    private fun open(item: Item) {
        if (item == current) return
        a.startActivity(when (item) {
            Item.HOME -> Intent(a, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            Item.TV -> Intent(a, TvActivity::class.java).putExtra(TvActivity.EXTRA_GUIDE, true)
            Item.LICENSE -> Intent(a, LicenseActivity::class.java)
        })
    }

    /** Donne le focus à l'entrée de l'écran courant. */
    fun focusCurrent() { views[current]?.requestFocus() }

    companion object {
        const val PAGE = 0xFF101114.toInt()
        const val RED = 0xFFE3051B.toInt()
    }
}
