/*
 * Serves the phone activation page from one MiniHttp server at a time. start stops any earlier
 * server, draws a random token, sets a deadline 15 minutes ahead, and installs a handler that
 * picks a reply from the path, the clock and the method. A POSTed code goes to License.activate;
 * on success the handler logs and calls onActivated. The server keeps answering after the
 * deadline, with 410, until stop is called.
 */
package com.pelvitra.camview.lic

import android.app.Activity
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import com.pelvitra.camview.web.MiniHttp

/**
 * Activation depuis le téléphone : petite page servie sur le réseau local.
 * Adresse `http://<box>:<port>/<jeton>` (jeton tiré au hasard), valable 15 minutes ;
 * le code collé passe par [License.activate], comme à la télécommande.
 */
object LicShare {
    /**
     * Called from inside the request handler after a successful activation, before the success
     * page is returned.
     */
    @Volatile var onActivated: (() -> Unit)? = null
    @Volatile private var http: MiniHttp? = null
    private const val VALID_MS = 15 * 60_000L

    /** Ouvre la page ; rend son adresse, ou null sans adresse sur le réseau local. */
    fun start(a: Activity): String? {
        // Stopping first means a second start shuts the earlier server, so its old link no longer
        // answers.
        stop()
        // Returns before any server is started when the box has no local address.
        val lan = MiniHttp.lanAddress() ?: return null
        // The handler keeps the application context rather than the Activity.
        val app = a.applicationContext
        // 6 random bytes give 12 lowercase hex characters; for example, the byte 0x0a becomes
        // "0a".
        val token = ByteArray(6).also { java.security.SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        val until = System.currentTimeMillis() + VALID_MS
        val h = MiniHttp { r ->
            when {
                // A wrong path gets a bare 404, whatever the time.
                r.path != "/$token" -> MiniHttp.Response(404, "text/plain; charset=utf-8", "Introuvable")
                // Expiry is checked before the method, so after 15 minutes a POST gets 410 and no
                // activation is tried.
                System.currentTimeMillis() > until ->
                    page(410, L.t("Ce lien a expiré : relancez « Activer depuis le téléphone » sur la TV."), false)
                r.method != "POST" -> page(200, L.t("Collez le code de licence reçu de votre installateur, puis Activer."), true)
                else -> {
                    // A body without a "code" field gives an empty string, which is passed to
                    // License.activate like any other code.
                    val err = License.activate(app, MiniHttp.parseQuery(r.text)["code"].orEmpty())
                    // A refusal comes back with 403 and the form again, so the code can be
                    // corrected and resent.
                    if (err != null) page(403, err, true) else {
                        Diag.log("Licence : activée depuis le téléphone")
                        onActivated?.invoke()
                        page(200, L.t("Licence activée : la TV est débloquée."), false)
                    }
                }
            }
        }
        // The port comes from start and goes into the returned address.
        val port = h.start()
        http = h
        Diag.log("Licence : page d'activation ouverte pour le téléphone (port $port, 15 min)")
        return "http://$lan:$port/$token"
    }

    fun stop() { http?.stop(); http = null }

    private fun page(status: Int, msg: String, form: Boolean): MiniHttp.Response {
        // "&" is escaped first so the entities added for "<" and ">" are not escaped again.
        val esc = msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // The form has no action, so it posts back to the same token path.
        val f = if (!form) "" else "<form method=\"post\"><textarea name=\"code\" rows=\"5\" " +
            "style=\"width:100%;font-size:1.1em\" placeholder=\"GC1-…\"></textarea>" +
            "<p><button style=\"font-size:1.2em\">" + L.t("Activer") + "</button></p></form>"
        return MiniHttp.Response(status, "text/html; charset=utf-8",
            "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" " +
            "content=\"width=device-width,initial-scale=1\"><title>GraviCam+</title></head>" +
            "<body style=\"font-family:sans-serif;max-width:34em;margin:2em auto;padding:0 1em\">" +
            "<h2>GraviCam+</h2><p>$esc</p>$f</body></html>")
    }
}
