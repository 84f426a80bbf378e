package com.pelvitra.camview

import android.app.Activity
import android.view.KeyEvent

/** Touches maintenues communes à tous les écrans. */
object LongKeys {
    fun handle(a: Activity, event: KeyEvent): Boolean = TODO("LongKeys.handle")
}
