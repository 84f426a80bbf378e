// Stand-in du serveur des licences (lic.Premium.post) : un petit serveur HTTP local qui REFUSE
// toujours (403, JSON `{"ok":false,"error":…}`) chaque requête. Aucune licence, aucun essai, aucun
// achat n'y est jamais accordé. Pour les essais et les lancements : démarrer, puis pointer
// `Premium.server` sur l'adresse rendue (127.0.0.1, port libre).
package com.pelvitra.camview.stubs

import com.pelvitra.camview.web.MiniHttp
import org.json.JSONObject

object LicenceServerStandIn {
    @Volatile private var http: MiniHttp? = null

    /** Démarre sur [port] (0 = libre) et rend l'adresse de base `http://127.0.0.1:<port>`. */
    fun start(port: Int = 0): String {
        stop()
        val h = MiniHttp { r ->
            MiniHttp.Response(403, "application/json; charset=utf-8", JSONObject().put("ok", false)
                .put("error", "refusé par le serveur de remplacement (${r.method} ${r.path})").toString())
        }
        http = h
        return "http://127.0.0.1:" + h.start(port)
    }

    fun stop() { http?.stop(); http = null }
}
