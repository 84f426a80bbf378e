package com.pelvitra.camview

import android.app.Activity
import android.view.KeyEvent
import android.widget.FrameLayout
import com.pelvitra.camview.tv.Channel
import com.pelvitra.camview.tv.Programme

/** Page détaillée des programmes d'une chaîne. */
class ProgramPage(private val a: Activity, private val onChoose: (Channel) -> Unit, private val onBack: () -> Unit) : FrameLayout(a) {
    val isOpen: Boolean get() = TODO()
    val channelId: String? get() = TODO()
    fun show(c: Channel, list: List<Programme>) { TODO() }
    fun close() { TODO() }
    fun handleKey(event: KeyEvent): Boolean = TODO()
}
