package com.pelvitra.camview.events

/** Appels à l'API Bot de Telegram. */
object Telegram {
    /** null si l'envoi a réussi, sinon le message d'erreur. */
    fun sendDocument(token: String, chat: String, name: String, bytes: ByteArray, caption: String): String? = TODO()
}
