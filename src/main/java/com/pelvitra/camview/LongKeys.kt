package com.pelvitra.camview

import android.app.Activity
import android.view.KeyEvent

/** Touches maintenues communes à tous les écrans. */
object LongKeys {
    /** Touche dont l'appui long a été pris : ses répétitions et son relâchement sont avalés. */
    private var held = 0

    /** Retour ou Menu maintenu : ouvre le menu principal de l'écran qui en a un. */
    fun handle(a: Activity, event: KeyEvent): Boolean {
        val k = event.keyCode
        if (k != KeyEvent.KEYCODE_BACK && k != KeyEvent.KEYCODE_MENU) return false
        if (held == k && (event.action == KeyEvent.ACTION_UP || event.repeatCount > 0)) {
            if (event.action == KeyEvent.ACTION_UP) held = 0
            return true
        }
        if (a !is HasMainMenu || event.action != KeyEvent.ACTION_DOWN || !event.isLongPress) return false
        held = k
        a.openMainMenu()
        return true
    }
}
