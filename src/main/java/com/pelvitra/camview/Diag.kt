package com.pelvitra.camview

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** Journal de diagnostic en mémoire (horodaté), aussi envoyé à logcat. */
object Diag {
    private const val MAX = 400                          // lignes gardées (les plus anciennes partent)
    private val lines = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("dd/MM HH:mm:ss", Locale.US)

    fun log(s: String) {
        Log.i("GraviCam", s)
        synchronized(lines) {
            lines.addLast(fmt.format(Date()) + "  " + s)
            while (lines.size > MAX) lines.removeFirst()
        }
    }

    fun text(): String = synchronized(lines) { lines.joinToString("\n") }

    private val URL = Regex("""[a-zA-Z][a-zA-Z0-9+.-]*://[^\s"'<>«»]+""")
    // mot de passe / jeton écrits « clé=valeur » ou « clé : valeur » hors d'une adresse
    private val KEYED = Regex("""(?i)\b(pass(?:word)?|pwd|mdp|token|secret)(\s*[=:]\s*)[^\s&"',;]+""")
    // jeton de bot Telegram (chiffres:clé)
    private val BOT = Regex("""\b\d{6,}:[A-Za-z0-9_-]{30,}""")

    /** Masque mots de passe, jetons et identifiants des adresses (comme TvSetup.maskUrl). */
    fun redact(s: String): String {
        val urls = URL.replace(s) { TvSetup.maskUrl(it.value) }
        return BOT.replace(KEYED.replace(urls) { it.groupValues[1] + it.groupValues[2] + "***" }, "***")
    }
}
