/*
 * Sends requests to the Bot API at apiBase. sendDocument builds a multipart body by hand and call
 * sends URL-encoded fields, and both go through post, which reads the JSON reply and throws an
 * IOException when it is not ok. sendDocument catches that and returns the message, while call
 * lets it propagate.
 */
package com.pelvitra.camview.events

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/** Appels à l'API Bot de Telegram. */
object Telegram {
    /** Adresse de l'API Bot (réglage ; les essais la pointent sur un serveur local). */
    @JvmStatic @Volatile var apiBase = "https://api.telegram.org"

    /** null si l'envoi a réussi, sinon le message d'erreur. */
    fun sendDocument(token: String, chat: String, name: String, bytes: ByteArray, caption: String): String? {
        // A random boundary of "----gc" plus 32 hex digits, so it is unlikely to occur inside the
        // document bytes.
        val b = "----gc" + UUID.randomUUID().toString().replace("-", "")
        val body = ByteArrayOutputStream()
        // Writes one part header: delimiter, Content-Disposition, an optional Content-Type, then
        // the blank line. The caller writes the value right after.
        fun part(field: String, extra: String = "", type: String? = null) = body.write(("--$b\r\n" +
            "Content-Disposition: form-data; name=\"$field\"$extra\r\n" +
            (type?.let { "Content-Type: $it\r\n" } ?: "") + "\r\n").toByteArray(Charsets.UTF_8))
        part("chat_id"); body.write("$chat\r\n".toByteArray())
        part("caption"); body.write("$caption\r\n".toByteArray(Charsets.UTF_8))
        // Double quotes are removed from the name so it cannot close the quoted filename
        // parameter.
        part("document", "; filename=\"${name.replace("\"", "")}\"", "application/octet-stream")
        // The final delimiter ends with "--", marking the end of the multipart body.
        body.write(bytes); body.write("\r\n--$b--\r\n".toByteArray())
        return try {
            post(token, "sendDocument", "multipart/form-data; boundary=$b", body.toByteArray()); null
        } catch (e: Exception) { e.message ?: e.javaClass.simpleName }
    }

    /** Appelle une méthode avec des champs de formulaire ; retourne `result`, lève IOException(description). */
    fun call(token: String, method: String, params: Map<String, String> = emptyMap()): Any? {
        // Only values are URL-encoded; keys are sent as given.
        val form = params.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        return post(token, method, "application/x-www-form-urlencoded", form.toByteArray())
    }

    private fun post(token: String, method: String, type: String, body: ByteArray): Any? {
        // The token sits in the path after "bot". A trailing slash on apiBase is trimmed so the
        // URL never gets "//bot".
        val c = URL("${apiBase.trimEnd('/')}/bot$token/$method").openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000; c.readTimeout = 30_000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body) }
            val code = c.responseCode
            // Error statuses are read from errorStream, so Telegram's JSON description still comes
            // through. A null stream gives empty text.
            val text = (if (code < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            // A body that is not JSON only reports the HTTP code.
            val o = try { JSONObject(text) } catch (_: Exception) { throw IOException("Telegram : HTTP $code") }
            if (!o.optBoolean("ok")) throw IOException(o.optString("description").ifEmpty { "Telegram : HTTP $code" })
            // result may be an object, an array or a plain value, hence Any?.
            return o.opt("result")
        } finally { c.disconnect() }
    }
}
