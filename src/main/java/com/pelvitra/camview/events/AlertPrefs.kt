package com.pelvitra.camview.events

import android.content.Context

/** Réglages des alertes et de Telegram. */
class AlertPrefs(
    var enabled: Boolean = true,
    var away: Boolean = false,
    var tgToken: String = "",
    var tgChat: String = "",
    var tgChatName: String = "",
    var tgMode: Int = 0,
) {
    val telegramReady: Boolean get() = TODO()
    fun save(ctx: Context) { TODO() }
    companion object {
        fun load(ctx: Context): AlertPrefs = TODO()
    }
}
