/*
 * Describes what a web server delegates to each app: each request has its own method that returns
 * a string body, or bytes for a capture. The optional members default to empty JSON, null or a 404
 * WebError, so an implementation overrides only what it serves.
 */
package com.pelvitra.camview.web

/**
 * Backend web abstrait : chaque appli y injecte son implémentation.
 */
interface WebBackend {
    fun pinRequired(): Boolean
    fun checkPin(pin: String?): Boolean
    fun page(): String
    fun simplePage(): String = page()
    fun listCaptures(): String
    fun capture(name: String): ByteArray?
    fun deleteCapture(name: String): String
    fun exportConfig(): String
    fun importConfig(json: String, add: Boolean): String
    fun info(): String
    fun addCamera(json: String): String
    fun deleteCamera(id: String): String
    fun setLogo(base64: String): String
    fun deleteLogo(): String
    // Optionnels (défauts neutres).
    fun extra(method: String, path: String, q: Map<String, String>, body: String): String? = null
    fun binary(path: String, q: Map<String, String>): Pair<String, ByteArray>? = null
    /** Réglages Telegram. */
    fun tgGet(): String = "{}"
    /**
     * By default writes throw WebError 404 while the matching read still returns "{}", so a
     * backend without these settings reports them as empty but refuses changes.
     */
    fun tgSet(json: String): String = throw WebError(404, "Introuvable")
    /** Réglages TV. */
    fun tvGet(): String = "{}"
    fun tvSet(json: String): String = throw WebError(404, "Introuvable")
    fun tvUpload(text: String): String = throw WebError(404, "Introuvable")
}
