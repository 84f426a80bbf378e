package com.pelvitra.camview.web

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder

/**
 * Petit serveur HTTP/1.1 sur java.net.ServerSocket (Android n'a pas le serveur HTTP du JDK) :
 * une requête par connexion, chaque connexion sur son propre fil.
 */
class MiniHttp(private val handler: (Request) -> Response) {

    class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
    ) {
        val text: String get() = String(body, Charsets.UTF_8)
        /** En-tête par nom, sans tenir compte de la casse. */
        fun header(name: String): String? = headers[name.lowercase()]
    }

    class Response(
        val status: Int,
        val type: String,
        val body: ByteArray,
        val headers: Map<String, String> = emptyMap(),
    ) {
        constructor(status: Int, type: String, text: String) : this(status, type, text.toByteArray(Charsets.UTF_8))
    }

    @Volatile private var server: ServerSocket? = null

    /** Port d'écoute, 0 tant que le serveur est arrêté. */
    val port: Int get() = server?.localPort ?: 0
    val running: Boolean get() = server?.isClosed == false

    /** Démarre sur [port] (0 = port libre choisi par le système) ; retourne le port réel. */
    fun start(port: Int = 0): Int {
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(java.net.InetSocketAddress(port))
        server = s
        Thread({
            while (!s.isClosed) {
                val c = try { s.accept() } catch (_: Exception) { break }
                Thread({ serve(c) }, "http-conn").apply { isDaemon = true }.start()
            }
        }, "http-accept").apply { isDaemon = true }.start()
        return s.localPort
    }

    fun stop() {
        val s = server ?: return
        server = null
        try { s.close() } catch (_: Exception) {}
    }

    private fun serve(c: Socket) {
        c.use { sock ->
            sock.soTimeout = 15_000
            val resp = try {
                val req = read(sock.getInputStream()) ?: return
                try { handler(req) } catch (e: WebError) {
                    Response(e.code, "application/json; charset=utf-8",
                        org.json.JSONObject().put("ok", false).put("error", e.message ?: "").toString())
                } catch (e: Exception) {
                    Response(500, "text/plain; charset=utf-8", e.message ?: "Erreur")
                }
            } catch (_: Exception) {
                Response(400, "text/plain; charset=utf-8", "Requête invalide")
            }
            val head = StringBuilder()
            head.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n")
            head.append("Content-Type: ").append(resp.type).append("\r\n")
            head.append("Content-Length: ").append(resp.body.size).append("\r\n")
            head.append("Cache-Control: no-store\r\n")
            for ((k, v) in resp.headers) head.append(k).append(": ").append(v).append("\r\n")
            head.append("Connection: close\r\n\r\n")
            try {
                val os = sock.getOutputStream()
                os.write(head.toString().toByteArray(Charsets.ISO_8859_1))
                os.write(resp.body)
                os.flush()
            } catch (_: Exception) {}
        }
    }

    private fun read(inp: InputStream): Request? {
        val line = readLine(inp) ?: return null
        val parts = line.split(' ')
        if (parts.size < 2) throw IllegalArgumentException("ligne de requête invalide")
        val headers = HashMap<String, String>()
        while (true) {
            val h = readLine(inp) ?: break
            if (h.isEmpty()) break
            headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':', "").trim()
        }
        val len = headers["content-length"]?.toIntOrNull() ?: 0
        if (len > MAX_BODY) throw IllegalArgumentException("corps trop gros")
        val body = ByteArray(len)
        var got = 0
        while (got < len) {
            val n = inp.read(body, got, len - got)
            if (n < 0) break
            got += n
        }
        val target = parts[1]
        return Request(parts[0].uppercase(), decode(target.substringBefore('?')),
            parseQuery(target.substringAfter('?', "")), headers, body)
    }

    private fun readLine(inp: InputStream): String? {
        val out = ByteArrayOutputStream(128)
        while (true) {
            val c = inp.read()
            if (c < 0) return if (out.size() == 0) null else out.toString("ISO-8859-1")
            if (c == '\n'.code) break
            if (c != '\r'.code) out.write(c)
            if (out.size() > 16 * 1024) throw IllegalArgumentException("en-tête trop long")
        }
        return out.toString("ISO-8859-1")
    }

    companion object {
        /** Plafond d'un corps de requête (fichier M3U, logo, configuration). */
        const val MAX_BODY = 32 * 1024 * 1024

        private fun decode(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (_: Exception) { s }

        /** `a=1&b=x%20y` → map, valeurs décodées. */
        fun parseQuery(q: String): Map<String, String> = q.split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

        private fun reason(code: Int) = when (code) {
            200 -> "OK"; 400 -> "Bad Request"; 401 -> "Unauthorized"; 403 -> "Forbidden"
            404 -> "Not Found"; 413 -> "Payload Too Large"; else -> if (code >= 500) "Error" else "Status"
        }

        /** Adresse IPv4 de la box sur le réseau local (Wi-Fi ou câble), ou null. */
        fun lanAddress(): String? = try {
            val all = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filter { it is Inet4Address && !it.isLinkLocalAddress && !it.isLoopbackAddress }
            // Une adresse privée (192.168.x, 10.x…) d'abord, sinon la première IPv4 de la box.
            (all.firstOrNull { it.isSiteLocalAddress } ?: all.firstOrNull())?.hostAddress
        } catch (_: Exception) { null }
    }
}
