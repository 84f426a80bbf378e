package com.pelvitra.camview

import android.app.Activity
import android.widget.LinearLayout

/** Menu latéral : liens vers les écrans. */
class SideNav(private val a: Activity, private val current: Item) : LinearLayout(a) {
    enum class Item { HOME, TV, LICENSE }
    fun focusCurrent() { TODO("SideNav.focusCurrent") }
    companion object {
        const val PAGE = 0xFF101114.toInt()
        const val RED = 0xFFE3051B.toInt()
    }
}
