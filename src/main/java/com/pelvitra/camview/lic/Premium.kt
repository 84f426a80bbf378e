package com.pelvitra.camview.lic

import android.content.Context
import com.pelvitra.camview.Edition
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Premium (build Play) et échanges avec le serveur des licences. */
object Premium {
    class Info(val lifetime: Boolean, val expires: Long)

    /** Achat Premium confirmé, gardé sur la box ; cette build n'a pas de facturation Play
     *  (elle répond « non payé ») : rien n'y est écrit. */
    private const val PREFS = "premium"

    /** Adresse de base du serveur des licences (réglage ; les essais la pointent sur 127.0.0.1). */
    @JvmStatic @Volatile var server = Edition.LIC_SERVER

    /** Dernière réponse du serveur des licences (code, date, message), en mémoire. */
    @Volatile private var last: String? = null

    private fun now() = Access.testNow ?: System.currentTimeMillis()

    /** L'achat Premium en cours, ou null (non payé). */
    fun current(ctx: Context): Info? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val exp = sp.getLong("expires", 0L); val life = sp.getBoolean("lifetime", false)
        return if (life || exp > now()) Info(life, exp) else null
    }

    /** Achat annoncé par la facturation mais pas encore confirmé par le serveur (délai de grâce). */
    fun inGrace(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("graceUntil", 0L) > now()

    fun label(i: Info): String = if (i.lifetime) "Premium à vie" else "Premium jusqu'au " +
        java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.FRANCE).format(java.util.Date(i.expires))

    /** La dernière réponse reçue du serveur des licences, ou null s'il n'a pas encore répondu. */
    fun lastStatus(ctx: Context): String? = last

    /** Envoie [json] en POST à [server] + [path] ; rend le code HTTP et le JSON reçu
     *  (`error` = le texte reçu s'il n'est pas du JSON). Une erreur réseau remonte. */
    fun post(path: String, json: JSONObject): Pair<Int, JSONObject> {
        val c = URL(server.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"; c.doOutput = true
            c.connectTimeout = 8000; c.readTimeout = 8000
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            val text = (if (code >= 400) c.errorStream else c.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            val obj = try { JSONObject(text) } catch (_: Exception) { JSONObject().put("error", text.take(200)) }
            val at = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.FRANCE).format(java.util.Date())
            last = "réponse $code le $at" + obj.optString("error").let { if (it.isEmpty()) "" else " ($it)" }
            return code to obj
        } finally { c.disconnect() }
    }

    /** Efface l'achat gardé et la dernière réponse (outil de test). */
    fun testReset(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        last = null
    }
}
