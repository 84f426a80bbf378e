package com.pelvitra.camview.events

/** GET HTTP simple, corps plafonné. */
object Http {
    fun get(url: String, user: String, pass: String, maxBytes: Int, ua: String): ByteArray = TODO()
}
