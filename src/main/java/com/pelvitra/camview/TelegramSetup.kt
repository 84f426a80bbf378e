package com.pelvitra.camview

import android.content.Context
import com.pelvitra.camview.events.AlertPrefs
import com.pelvitra.camview.events.Telegram
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/** Liaison du bot Telegram. */
object TelegramSetup {
    /**
     * Lie le jeton : vérifie le bot (getMe), prend la dernière conversation qui lui a écrit
     * (getUpdates), y envoie un message de confirmation et garde jeton et conversation.
     * Retourne le message, lève une exception lisible en cas d'échec.
     */
    fun linkBlocking(ctx: Context, token: String): String {
        val me = try { Telegram.call(token, "getMe") as JSONObject } catch (e: IOException) {
            throw IOException(L.f("Jeton refusé par Telegram : %s", e.message))
        }
        val updates = Telegram.call(token, "getUpdates") as? JSONArray ?: JSONArray()
        val chat = (updates.length() - 1 downTo 0).asSequence().mapNotNull { i ->
            val u = updates.optJSONObject(i)
            (u?.optJSONObject("message") ?: u?.optJSONObject("channel_post"))?.optJSONObject("chat")
        }.firstOrNull() ?: throw IllegalStateException(
            L.f("Écrivez d'abord un message au bot @%s dans Telegram, puis recommencez", me.optString("username")))
        val name = chat.optString("title").ifEmpty {
            (chat.optString("first_name") + " " + chat.optString("last_name")).trim()
        }.ifEmpty { chat.optString("username") }
        val id = chat.get("id").toString()
        Telegram.call(token, "sendMessage", mapOf("chat_id" to id,
            "text" to L.t("GraviCam+ est lié : les alertes arriveront ici.")))
        val prefs = AlertPrefs.load(ctx)
        prefs.tgToken = token; prefs.tgChat = id; prefs.tgChatName = name
        prefs.save(ctx)
        return L.f("Telegram lié à %s", name)
    }
}
