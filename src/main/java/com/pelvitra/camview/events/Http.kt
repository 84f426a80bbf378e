/*
 * Reads a URL with a GET into memory. The size cap is checked twice: against the announced
 * Content-Length, and again while the body is read. Error statuses and oversized bodies become
 * IOExceptions with messages from L.f, and the connection is closed in finally on every path.
 */
package com.pelvitra.camview.events

import android.util.Base64
import com.pelvitra.camview.L
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** GET HTTP simple, corps plafonné. */
object Http {
    /**
     * Lit [url] avec ce User-Agent (authentification basique si [user] est donné). Lève une
     * IOException au message lisible sur une réponse d'erreur ou un corps de plus de [maxBytes].
     */
    fun get(url: String, user: String, pass: String, maxBytes: Int, ua: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            c.setRequestProperty("User-Agent", ua)
            // NO_WRAP keeps the base64 of "user:pass" on one line, since a line break would end
            // the header.
            if (user.isNotEmpty()) c.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString("$user:$pass".toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
            // Reading responseCode sends the request. Any status outside 200..299 throws before
            // the body is touched, and 401 and 403 share one message.
            val code = c.responseCode
            if (code !in 200..299) throw IOException(when (code) {
                401, 403 -> L.f("Accès refusé par le serveur (HTTP %d)", code)
                404 -> L.f("Adresse introuvable sur le serveur (HTTP %d)", code)
                else -> L.f("Le serveur a répondu par une erreur (HTTP %d)", code)
            })
            // contentLengthLong is -1 when the server announces no length, so this passes and only
            // the read loop enforces the cap.
            if (c.contentLengthLong > maxBytes) throw tooBig(maxBytes)
            val out = ByteArrayOutputStream()
            c.inputStream.use { inp ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = inp.read(buf)
                    if (n < 0) break
                    // The check runs before the write, so the buffer never goes past maxBytes.
                    // With 4 shl 20, a body of exactly 4 194 304 bytes passes and one more byte
                    // throws.
                    if (out.size() + n > maxBytes) throw tooBig(maxBytes)
                    out.write(buf, 0, n)
                }
            }
            return out.toByteArray()
        } finally {
            c.disconnect()
        }
    }

    /**
     * The limit is shown in Ko by integer division: 4 194 304 / 1024 gives 4096.
     */
    private fun tooBig(max: Int) = IOException(L.f("Réponse trop volumineuse (plus de %d Ko)", max / 1024))
}
