package com.pelvitra.camview

/** Journal de diagnostic en mémoire (horodaté), aussi envoyé à logcat. */
object Diag {
    fun log(s: String) { TODO("Diag.log") }
    fun text(): String = TODO("Diag.text")
    fun redact(s: String): String = TODO("Diag.redact")
}
