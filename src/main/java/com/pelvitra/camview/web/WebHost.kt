package com.pelvitra.camview.web

import android.content.Context
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import com.pelvitra.camview.web.MiniHttp.Response
import java.io.IOException

/**
 * Serveur HTTP de l'appli : sert un WebBackend (pages, routes, PIN).
 *
 * Pages : `/` (tableau de bord) et `/web` (page simple). Routes JSON sous `/api/` ; toutes
 * demandent le PIN (en-tête `X-Pin` ou paramètre `pin`) quand le backend l'exige, sauf
 * `/api/info`. Une WebError devient son statut et `{"ok":false,"error":…}`.
 */
object WebHost {
    const val PORT = 8080
    @Volatile var running = false
    @Volatile var port = PORT
    @Volatile var shareOpen = false
    @Volatile var sessionCode = ""
    private var server: MiniHttp? = null

    /** Démarre une seule fois ; [wanted] s'il est libre, sinon un port libre (0 = libre d'emblée). */
    @Synchronized
    fun start(ctx: Context, backend: WebBackend, wanted: Int = PORT) {
        if (running) return
        val s = MiniHttp { route(backend, it) }
        port = try { s.start(wanted) } catch (_: IOException) { s.start(0) }
        server = s
        running = true
        Diag.log("Interface web active sur le port $port")
    }

    @Synchronized
    fun stop() {
        server?.stop()
        server = null
        running = false
    }

    private fun route(b: WebBackend, r: MiniHttp.Request): Response {
        val path = r.path.trimEnd('/').ifEmpty { "/" }
        val q = r.query
        when (path) {
            "/" -> return Response(200, HTML, b.page())
            "/web" -> return Response(200, HTML, b.simplePage())
            "/api/info" -> return json(b.info())
        }
        if (!path.startsWith("/api/")) throw WebError(404, L.t("Introuvable"))
        if (b.pinRequired() && !b.checkPin(r.header("x-pin") ?: q["pin"]))
            throw WebError(401, L.t("Code PIN requis ou incorrect"))
        val body = r.text
        val name = q["name"].orEmpty()
        return when (r.method + " " + path) {
            "GET /api/pin", "POST /api/pin" -> json("""{"ok":true}""")
            "GET /api/captures" -> json(b.listCaptures())
            "GET /api/capture" -> Response(200, if (name.endsWith(".png", true)) "image/png" else "image/jpeg",
                b.capture(name) ?: throw WebError(404, L.t("Photo introuvable")))
            "DELETE /api/capture" -> json(b.deleteCapture(name))
            "GET /api/export" -> Response(200, JSON, b.exportConfig().toByteArray(),
                mapOf("Content-Disposition" to "attachment; filename=\"gravicam-config.json\""))
            "POST /api/import" -> json(b.importConfig(body, q["mode"] != "replace"))
            "POST /api/cameras" -> json(b.addCamera(body))
            "DELETE /api/cameras" -> json(b.deleteCamera(q["id"].orEmpty()))
            "POST /api/logo" -> json(b.setLogo(body))
            "DELETE /api/logo" -> json(b.deleteLogo())
            "GET /api/tg" -> json(b.tgGet())
            "POST /api/tg" -> json(b.tgSet(body))
            "GET /api/tv" -> json(b.tvGet())
            "POST /api/tv" -> json(b.tvSet(body))
            "POST /api/tv/upload" -> json(b.tvUpload(body))
            else -> b.extra(r.method, path, q, body)?.let { json(it) }
                ?: (if (r.method == "GET") b.binary(path, q)?.let { Response(200, it.first, it.second) } else null)
                ?: throw WebError(404, L.t("Introuvable"))
        }
    }

    private const val HTML = "text/html; charset=utf-8"
    private const val JSON = "application/json; charset=utf-8"
    private fun json(s: String) = Response(200, JSON, s)
}
