/*
 * Keeps the alert and Telegram settings as mutable fields: save writes them all to the private
 * preferences file "camview_alerts", and the companion's load rebuilds an instance from the same
 * keys. The bot token is passed through Secret.enc before storage and Secret.dec after reading.
 * Every other field is stored as is.
 */
package com.pelvitra.camview.events

import android.content.Context
import com.pelvitra.camview.Secret

/** Réglages des alertes et de Telegram (préférences `camview_alerts`, jeton chiffré). */
class AlertPrefs(
    var enabled: Boolean = true,
    var away: Boolean = false,
    var tgToken: String = "",
    var tgChat: String = "",
    var tgChatName: String = "",
    var tgMode: Int = 0,
) {
    /** Un bot et une conversation sont liés. */
    val telegramReady: Boolean get() = tgToken.isNotEmpty() && tgChat.isNotEmpty()

    /**
     * apply() returns at once and writes in the background, so a load right after, in the same
     * process, still sees the new values.
     */
    fun save(ctx: Context) {
        prefs(ctx).edit().putBoolean("enabled", enabled).putBoolean("away", away)
            .putString("tgToken", Secret.enc(tgToken)).putString("tgChat", tgChat)
            .putString("tgChatName", tgChatName).putInt("tgMode", tgMode).apply()
    }

    companion object {
        private fun prefs(ctx: Context) = ctx.getSharedPreferences("camview_alerts", Context.MODE_PRIVATE)

        fun load(ctx: Context): AlertPrefs {
            val p = prefs(ctx)
            // Missing keys fall back to the constructor's defaults. The token's empty default
            // still goes through Secret.dec.
            return AlertPrefs(p.getBoolean("enabled", true), p.getBoolean("away", false),
                Secret.dec(p.getString("tgToken", "") ?: ""), p.getString("tgChat", "") ?: "",
                p.getString("tgChatName", "") ?: "", p.getInt("tgMode", 0))
        }
    }
}
