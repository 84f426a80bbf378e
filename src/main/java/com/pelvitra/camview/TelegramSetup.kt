package com.pelvitra.camview

import android.content.Context

/** Liaison du bot Telegram. */
object TelegramSetup {
    /** Lie le jeton ; retourne le message, lève une exception lisible en cas d'échec. */
    fun linkBlocking(ctx: Context, token: String): String = TODO()
}
