/*
 * Implements a media3 network DataSource that sends one HTTP/1.1 GET over a plain socket, with
 * optional TLS, and follows redirects itself. open() resolves the host through TvDns and races
 * connection attempts across the resolved addresses. It then sends the request, parses the status
 * line and headers, and loops on 3xx responses. For a 2xx response it records framing state
 * (Content-Length, chunked, or read until the server closes), and read() consumes that state.
 * Diagnostic fields are reset on each open and written from the opening thread, while blocked(),
 * brief() and trace() read them from other threads. close() may run concurrently; it sets the
 * closed flag, which open() and the connection race both poll, and it closes any socket still
 * being connected.
 */
package com.pelvitra.camview.tv

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Petit client HTTP/1.1 sur java.net.Socket (+ TLS).
 */
class RawHttpDataSource private constructor(
    private val userAgent: String,
    private val connectMs: Int,
    private val readMs: Int,
    private val onCreate: ((RawHttpDataSource) -> Unit)?,
) : BaseDataSource(/* isNetwork= */ true) {

    /** Étapes successives de l'ouverture, pour le diagnostic. */
    private val steps = StringBuffer()
    /**
     * Set with elapsedRealtime at the start of each open(). Zero means no open has started yet,
     * which is the case blocked() reports as "not sent yet".
     */
    @Volatile
    var openedAt = 0L
        private set
    /**
     * Set only when the status is 2xx, so a redirect or error status leaves it at zero.
     */
    @Volatile
    var headersAt = 0L
        private set
    /**
     * Set once, by the first read() that returns at least one byte; trace() subtracts openedAt
     * from it.
     */
    @Volatile
    var firstByteAt = 0L
        private set

    /** Étape en cours de l'ouverture ou de la lecture. */
    @Volatile
    var stage = ""
        private set
    /**
     * Uses System.nanoTime, unlike the other timestamps, and blocked() only compares it with
     * nanoTime.
     */
    @Volatile
    private var stageAt = 0L

    /** Fixe l'étape courante et note quand elle a commencé. */
    private fun stage(s: String) {
        stage = s
        stageAt = System.nanoTime()
    }

    /** Résultat de la phase DNS du premier essai. */
    @Volatile
    var dnsInfo = ""
        private set
    /**
     * Duration of connect() for the original URL only, not for redirect targets; -1 means not
     * measured, and brief() then omits it.
     */
    @Volatile
    var connectMsFirst = -1L
        private set
    /**
     * Number of attempts launched when the race needed more than one; stays 0 when the first
     * attempt won alone.
     */
    @Volatile
    var raceWon = 0
        private set

    /** Résumé d'un diagnostic bloqué : où ça coince, depuis quand. */
    fun blocked(): String {
        // Checks run in order: received data wins first, then "not started", then the current
        // stage. For example, a stage set 2.34 s ago gives "bloqué à : connexion à host depuis 2,3
        // s", with a comma because of Locale.FRANCE.
        if (firstByteAt > 0) return "données reçues"
        if (openedAt == 0L) return "demande pas encore partie"
        val phase = stage.ifEmpty { "ouverture" }
        val depuisS = (System.nanoTime() - stageAt) / 1e9
        return "bloqué à : %s depuis %.1f s".format(Locale.FRANCE, phase, depuisS) +
            if (headersAt > 0) " (le serveur a répondu)" else ""
    }

    /** Résumé court des phases de connexion. */
    fun brief(): String = listOf(
        dnsInfo,
        if (connectMsFirst >= 0) "connexion ${connectMsFirst} ms" else "",
        if (raceWon > 0) "2e connexion gagnante" else "",
    ).filter { it.isNotEmpty() }.joinToString(" · ")

    /**
     * Milliseconds since openedAt; this is meaningful only after open() has set openedAt.
     */
    private fun ms() = SystemClock.elapsedRealtime() - openedAt

    /** Trace complète de l'ouverture, à ajouter au journal. */
    fun trace(): String = steps.toString().trimEnd(' ', '·') +
        when {
            firstByteAt > 0 -> " · 1er octet ${firstByteAt - openedAt} ms"
            headersAt > 0 -> " · aucun octet"
            else -> " · pas de réponse"
        }

    /**
     * Kept so that read() can attach the request to the exceptions it throws.
     */
    private var spec: DataSpec? = null
    /**
     * Final URL after redirects; it is assigned only once a 2xx response has been accepted.
     */
    private var uri: Uri? = null
    /**
     * Volatile because close() may clear it and close it from another thread while open() is
     * running.
     */
    @Volatile
    private var socket: Socket? = null
    private var input: BufferedInputStream? = null
    private var opened = false
    var responseCode = 0
        private set
    /**
     * Header names keep the server's case, so lookups go through findHeader, which ignores case.
     */
    private var headers: Map<String, List<String>> = emptyMap()

    // Corps de la réponse
    private var remaining = UNSET        // octets restants si longueur connue
    private var chunked = false
    /**
     * Bytes left in the current chunk. chunkDone becomes true after the terminating zero-size
     * chunk.
     */
    private var chunkLeft = 0L
    private var chunkDone = false

    init {
        // Passes each new instance to the factory's hook while the instance is being constructed,
        // before any open().
        onCreate?.invoke(this)
    }

    @Volatile
    private var closed = false

    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        // Cleared so that an instance closed earlier can be opened again.
        closed = false
        openedAt = SystemClock.elapsedRealtime()
        headersAt = 0; firstByteAt = 0
        // All diagnostics restart on each open, so trace() and brief() describe only the latest
        // attempt.
        steps.setLength(0); dnsInfo = ""; connectMsFirst = -1; raceWon = 0
        stage("")
        // Listeners are told of initialization before any network work, and transferStarted comes
        // only after a 2xx response has been fully set up.
        transferInitializing(dataSpec)
        var url = dataSpec.uri
        try {
            var redirects = 0
            while (true) {
                // Each pass of this loop is one request; a redirect replaces url and continues.
                val u = URL(url.toString())
                val t0 = ms()
                // The first flag lets race() record dnsInfo only for the original host.
                val s = connect(u, first = redirects == 0)
                if (redirects == 0) connectMsFirst = ms() - t0
                steps.append("connexion ${u.host.takeLast(24)} ${ms()} ms · ")
                socket = s
                // close() may have run during connect(). Checking after the socket is stored means
                // either closeQuietly() sees the socket or this branch closes it.
                if (closed) {
                    try { s.close() } catch (e: Exception) {}
                    throw IOException("fermée pendant l'ouverture")
                }
                // The same buffered stream serves the headers and the body, so bytes buffered past
                // the blank line are not lost.
                val stream = s.getInputStream().buffered(65536)
                input = stream
                sendRequest(s, u, dataSpec)
                stage("réponse de ${u.host.takeLast(28)}")
                val status = readLine(stream) ?: throw IOException("réponse vide")
                // For "HTTP/1.1 206 Partial Content", field 1 gives 206 and the reason becomes
                // "Partial Content". A status line without a reason yields an empty reason.
                val code = status.split(' ').getOrNull(1)?.toIntOrNull()
                    ?: throw IOException("réponse invalide : $status")
                val reason = status.substringAfter(' ').substringAfter(' ', "")
                // Keeps header order and gathers repeated headers into one list per name. A line
                // without ':' becomes a key with an empty value.
                val map = LinkedHashMap<String, MutableList<String>>()
                while (true) {
                    val line = readLine(stream) ?: break
                    if (line.isEmpty()) break
                    val k = line.substringBefore(':').trim()
                    val v = line.substringAfter(':', "").trim()
                    map.getOrPut(k) { mutableListOf() }.add(v)
                }
                responseCode = code
                steps.append("$code ${ms()} ms · ")
                if (code in 200..299) headersAt = SystemClock.elapsedRealtime()

                // Redirections (HttpURLConnection les suit seul, on le fait à la main).
                if (code in listOf(301, 302, 303, 307, 308)) {
                    val loc = findHeader(map, "Location")
                        ?: throw IOException("redirection sans adresse")
                    try { s.close() } catch (e: Exception) {}
                    if (++redirects > 8) throw IOException("trop de redirections")
                    url = Uri.parse(URL(u, loc).toString())
                    steps.append("→ ${(url.host ?: "?").takeLast(24)} · ")
                    continue
                }

                // For an error status, reads about the first 4 KiB of the body as the exception
                // payload. If that read fails, the payload is empty.
                if (code !in 200..299) {
                    val err = try {
                        readSome(stream, 4096)
                    } catch (e: Exception) {
                        ByteArray(0)
                    }
                    try { s.close() } catch (e: Exception) {}
                    throw HttpDataSource.InvalidResponseCodeException(code, reason, null, map, dataSpec, err)
                }

                headers = map
                uri = url

                val te = findHeader(map, "Transfer-Encoding")
                // Any Transfer-Encoding value containing "chunked", in any case, switches read()
                // to chunk framing.
                chunked = te != null && te.contains("chunked", ignoreCase = true)
                chunkLeft = 0
                chunkDone = false
                val cl = findHeader(map, "Content-Length")?.trim()?.toLongOrNull() ?: UNSET
                // 206 attendu pour les requêtes Ranged ; 200 = le serveur ignore Range.
                if (dataSpec.position > 0 && code == 200) {
                    var toSkip = dataSpec.position
                    val buf = ByteArray(16 * 1024)
                    while (toSkip > 0) {
                        // Corps chunked : les lignes de taille des blocs ne comptent pas dans le saut.
                        if (chunked && chunkLeft == 0L) {
                            chunkLeft = chunkSize(stream) ?: throw IOException("fin avant la position demandée")
                            if (chunkLeft == 0L) throw IOException("fin avant la position demandée")
                        }
                        val n = stream.read(buf, 0, minOf(buf.size.toLong(), toSkip, if (chunked) chunkLeft else toSkip).toInt())
                        if (n < 0) throw IOException("fin avant la position demandée")
                        toSkip -= n
                        if (chunked) chunkLeft -= n
                    }
                }
                // A requested length takes priority. Chunked bodies stay unknown. Content-Length
                // is reduced after a local skip: a length of 1000000 at position 100000 with
                // status 200 gives 900000, while a 206 length already covers only the range.
                remaining = when {
                    dataSpec.length != UNSET -> dataSpec.length
                    chunked -> UNSET
                    cl != UNSET -> if (code == 200 && dataSpec.position > 0) cl - dataSpec.position else cl
                    else -> UNSET
                }
                break
            }
            // Set only after success, so close() reports transferEnded only for transfers that
            // actually started.
            opened = true
        } catch (ex: HttpDataSource.HttpDataSourceException) {
            closeQuietly(); throw ex
        } catch (ex: IOException) {
            closeQuietly()
            throw HttpDataSource.HttpDataSourceException.createForIOException(ex, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
        }
        stage("données")
        transferStarted(dataSpec)
        // -1 has the same value as C.LENGTH_UNSET, so the player treats it as an unknown length.
        return remaining
    }

    /** Connexion TCP (+ TLS) vers l'hôte, avec vérification du nom du certificat. */
    private fun connect(url: URL, first: Boolean): Socket {
        val tls = url.protocol.equals("https", true)
        // With no explicit port, https uses 443 and anything else uses 80.
        val port = if (url.port > 0) url.port else if (tls) 443 else 80
        val tcp = race(url.host, port, first)
        // The read timeout also bounds the TLS handshake, because the handshake reads from this
        // socket.
        tcp.soTimeout = readMs
        tcp.tcpNoDelay = true
        if (!tls) return tcp
        // Wraps the connected TCP socket; autoClose=true makes closing the TLS socket close the
        // TCP one as well. The host is passed so the TLS layer knows the server name.
        val secure = (SSLSocketFactory.getDefault() as SSLSocketFactory)
            .createSocket(tcp, url.host, port, true) as SSLSocket
        secure.soTimeout = readMs
        // The session and its certificate exist only after the handshake, so the name check must
        // follow it.
        secure.startHandshake()
        // SSLSocket does not check host names by itself, so the platform's default HTTPS verifier
        // is applied explicitly.
        val hv = HttpsURLConnection.getDefaultHostnameVerifier()
        if (!hv.verify(url.host, secure.session)) {
            try { secure.close() } catch (e: Exception) {}
            throw IOException("certificat TLS : nom d'hôte non vérifié (${url.host})")
        }
        return secure
    }

    /** Course de connexion entre les adresses résolues :
     *  - une adresse répond → on la garde ; un nom « gardé » qui échoue est oublié ;
     *  - le premier essai échoue → on essaie la 2e adresse ;
     *  - pas de réponse en RACE_MS → un 2e essai part en parallèle. */
    private fun race(host: String, port: Int, first: Boolean): Socket {
        stage("résolution de ${host.takeLast(28)}")
        val resolved = try {
            // The result is split into the address list and an info text that is logged in steps.
            TvDns.resolve(host)
        } catch (e: UnknownHostException) {
            throw IOException("nom inconnu : $host", e)
        }
        val (addrs, info) = resolved
        if (first) dnsInfo = info
        if (info.isNotEmpty()) steps.append("$info · ")
        if (addrs.isEmpty()) throw IOException("nom sans adresse : $host")

        stage("connexion à ${host.takeLast(28)}")
        // Each attempt thread puts exactly one item here: its connected Socket, or the Throwable
        // it failed with.
        val queue = LinkedBlockingQueue<Any>()           // Socket gagnant ou Throwable d'échec
        var launched = 0
        var reçus = 0

        // The socket is registered in pending before its thread starts, so close() or the finally
        // block can close it at any moment. If close() already happened, the socket is closed at
        // once and the thread fails on isClosed.
        fun launch(addr: InetAddress) {
            val s = Socket()
            pending.add(s)
            launched++
            if (closed) {
                try { s.close() } catch (e: Exception) {}
            }
            // Test : retarde le premier essai.
            val stall = if (launched == 1) testFirstConnectStall else 0L
            Thread({
                try {
                    if (stall > 0) Thread.sleep(stall)
                    if (s.isClosed) throw IOException("fermée")
                    s.connect(InetSocketAddress(addr, port), connectMs)
                    queue.put(s)
                } catch (ex: Throwable) {
                    try { s.close() } catch (e: Exception) {}
                    pending.remove(s); queue.put(ex)
                }
            }, "tv-connect").apply { isDaemon = true }.start()
        }

        launch(addrs[0])
        // A single deadline of connectMs covers the whole race, not each attempt separately.
        val fin = SystemClock.elapsedRealtime() + connectMs
        var firstFail: Throwable? = null
        var gagnant: Socket? = null
        try {
            while (true) {
                if (closed) throw IOException("fermée pendant l'ouverture")
                val reste = fin - SystemClock.elapsedRealtime()
                if (reste <= 0) throw SocketTimeoutException("connexion : pas de réponse en ${connectMs / 1000} s")
                // While only the first attempt is running and nothing has arrived, the loop waits
                // up to RACE_MS. Otherwise it wakes every 200 ms to recheck closed and the
                // deadline. For example, with no answer at 300 ms, a second attempt starts.
                val r = queue.poll(
                    if (launched == 1 && reçus == 0) minOf(reste, RACE_MS) else minOf(reste, 200L),
                    TimeUnit.MILLISECONDS)
                when (r) {
                    is Socket -> { gagnant = r; pending.remove(r); break }
                    is Throwable -> {
                        // A second attempt is launched only once every launched attempt has
                        // failed. It uses addrs[1], or addrs[0] again when only one address
                        // exists. If two attempts have both failed, the race throws.
                        reçus++
                        if (reçus >= launched) {
                            if (launched >= 2) throw IOException("connexion impossible : ${r.message}", r)
                            launch(addrs[minOf(1, addrs.size - 1)])
                        }
                    }
                    null -> {
                        // pas de réponse rapide : un 2e essai part en parallèle
                        if (launched == 1 && reçus == 0) launch(if (addrs.size > 1) addrs[1] else addrs[0])
                    }
                }
            }
            // The finally block below closes the losing attempt, so its connect fails and it never
            // hands over a socket.
            if (launched > 1) { raceWon = launched; steps.append("2e connexion · ") }
            return gagnant!!
        } catch (ex: Throwable) {
            firstFail = ex
            throw ex
        } finally {
            synchronized(pending) {
                for (p in pending) {
                    try { p.close() } catch (e: Exception) {}
                }
                pending.clear()
            }
            // The cached name is dropped only when the race itself failed without a winner, was
            // not aborted by close(), and the resolution reported the kept-name info.
            if (firstFail != null && gagnant == null && !closed && info == "nom gardé") {
                // L'adresse gardée n'a pas abouti : on l'oublie.
                TvDns.forget(host)
            }
        }
    }

    /**
     * Shared by the opening thread, the attempt threads and close(). Iteration is wrapped in
     * synchronized(pending), which a synchronizedList requires.
     */
    private val pending: MutableList<Socket> =
        Collections.synchronizedList(mutableListOf())

    private fun sendRequest(s: Socket, u: URL, dataSpec: DataSpec) {
        val path = buildString {
            // An empty path becomes "/", and the query is appended as is.
            append(if (u.path.isNullOrEmpty()) "/" else u.path)
            if (u.query != null) append('?').append(u.query)
        }
        // The port goes into Host only when it is not the scheme default, for example "h:8080".
        val hostHeader = if (u.port > 0 && u.port != u.defaultPort) "${u.host}:${u.port}" else u.host
        val sb = StringBuilder()
        sb.append("GET ").append(path).append(" HTTP/1.1\r\n")
        sb.append("Host: ").append(hostHeader).append("\r\n")
        sb.append("User-Agent: ").append(userAgent).append("\r\n")
        sb.append("Accept: */*\r\n")
        // identity keeps the body unencoded. Connection: close makes end of stream mark the end of
        // a body with no length.
        sb.append("Accept-Encoding: identity\r\n")
        sb.append("Connection: close\r\n")
        // Position 1000 with length 500 gives "bytes=1000-1499"; position 1000 with no length
        // gives "bytes=1000-".
        if (dataSpec.position > 0 || dataSpec.length != UNSET) {
            val end = if (dataSpec.length != UNSET)
                (dataSpec.position + dataSpec.length - 1).toString() else ""
            sb.append("Range: bytes=").append(dataSpec.position).append('-').append(end).append("\r\n")
        }
        for ((k, v) in dataSpec.httpRequestHeaders) {
            // Host and Connection are already written above, so caller copies of them are skipped,
            // ignoring case.
            if (k.equals("Host", true) || k.equals("Connection", true)) continue
            sb.append(k).append(": ").append(v).append("\r\n")
        }
        sb.append("\r\n")
        val os = s.getOutputStream()
        os.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
        os.flush()
    }

    /**
     * Reads one byte at a time from the buffered stream. LF ends the line and CR is dropped
     * anywhere. At end of stream, an empty buffer gives null and a partial line is returned. More
     * than 64 KiB throws.
     */
    private fun readLine(inp: InputStream): String? {
        val out = ByteArrayOutputStream(128)
        while (true) {
            val c = inp.read()
            if (c < 0) return if (out.size() == 0) null else out.toString(Charsets.ISO_8859_1.name())
            if (c == '\n'.code) break
            if (c == '\r'.code) continue
            out.write(c)
            if (out.size() > 64 * 1024) throw IOException("en-tête trop long")
        }
        return out.toString(Charsets.ISO_8859_1.name())
    }

    /** Taille du bloc chunked suivant (la fin de ligne du bloc précédent est sautée) ;
     *  null en fin de flux. */
    private fun chunkSize(inp: InputStream): Long? {
        // After a chunk's data, its trailing CRLF shows up here as an empty line, so one empty
        // line is skipped before the size.
        var line = readLine(inp) ?: return null
        if (line.isEmpty()) line = readLine(inp) ?: return null
        // Chunk extensions after ';' are dropped and the size is parsed as hex; for example,
        // "1a2f" gives 6703.
        return line.substringBefore(';').trim().toLongOrNull(16) ?: throw IOException("bloc chunked invalide")
    }

    /**
     * Stops at end of stream or once max is reached. The last 1024-byte read can push the total
     * slightly past max.
     */
    private fun readSome(inp: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(1024)
        while (out.size() < max) {
            val n = inp.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * Returns the first value of the first name that matches, ignoring case.
     */
    private fun findHeader(map: Map<String, List<String>>, name: String): String? =
        map.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // Both a known length that is used up and a missing stream (never opened, or closed) count
        // as end of input.
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val inp = input ?: return C.RESULT_END_OF_INPUT
        try {
            var n: Int
            if (chunked) {
                if (chunkDone) return C.RESULT_END_OF_INPUT
                if (chunkLeft == 0L) {
                    chunkLeft = chunkSize(inp) ?: return C.RESULT_END_OF_INPUT
                    // A zero-size chunk ends the body. Trailer lines are read up to the blank
                    // line, and later reads return end of input.
                    if (chunkLeft == 0L) {
                        chunkDone = true
                        // lecture des trailers éventuels
                        while (true) { val l = readLine(inp) ?: break; if (l.isEmpty()) break }
                        return C.RESULT_END_OF_INPUT
                    }
                }
                // A read never crosses a chunk boundary, so the next size line is parsed before
                // more data is read.
                val toRead = minOf(length.toLong(), chunkLeft).toInt()
                n = inp.read(buffer, offset, toRead)
                if (n < 0) return C.RESULT_END_OF_INPUT
                chunkLeft -= n
            } else {
                val toRead = if (remaining != UNSET)
                    minOf(length.toLong(), remaining).toInt() else length
                n = inp.read(buffer, offset, toRead)
                if (n < 0) {
                    // With a known length, an early close is an error. With an unknown length, a
                    // close is the normal end.
                    if (remaining != UNSET) throw IOException("connexion fermée avant la fin")
                    return C.RESULT_END_OF_INPUT
                }
                if (remaining != UNSET) remaining -= n
            }
            if (firstByteAt == 0L && n > 0) firstByteAt = SystemClock.elapsedRealtime()
            bytesTransferred(n)
            return n
        } catch (ex: IOException) {
            // Read errors are wrapped as TYPE_READ. If spec is missing, a DataSpec is rebuilt from
            // the URI, or from an empty URI.
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                ex, spec ?: DataSpec(uri ?: Uri.EMPTY), HttpDataSource.HttpDataSourceException.TYPE_READ)
        }
    }

    override fun getUri(): Uri? = uri
    override fun getResponseHeaders(): Map<String, List<String>> = headers

    /**
     * closed is set first so that a concurrent open() or race notices it and aborts.
     */
    override fun close() {
        closed = true
        closeQuietly()
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    /**
     * Shared by open() failures and close(). It drops the stream and socket references and also
     * closes any connection attempts still pending.
     */
    private fun closeQuietly() {
        val s = socket
        socket = null
        input = null
        if (s != null) {
            try { s.close() } catch (e: Exception) {}
        }
        synchronized(pending) {
            for (p in pending) {
                try { p.close() } catch (e: Exception) {}
            }
            pending.clear()
        }
    }

    /**
     * connectMs limits the whole connection race; readMs is the socket read timeout.
     */
    class Factory(
        private val userAgent: String,
        private val connectMs: Int = 8000,
        private val readMs: Int = 10000,
    ) : DataSource.Factory {
        private var listener: TransferListener? = null
        private var onCreate: ((RawHttpDataSource) -> Unit)? = null

        fun setTransferListener(l: TransferListener) = apply { listener = l }
        fun setOnCreate(f: (RawHttpDataSource) -> Unit) = apply { onCreate = f }

        /**
         * Each call builds a fresh instance and attaches the listener if one was set.
         */
        override fun createDataSource(): DataSource =
            RawHttpDataSource(userAgent, connectMs, readMs, onCreate).also {
                listener?.let { l -> it.addTransferListener(l) }
            }
    }

    companion object {
        /** Délai avant de lancer un 2e essai de connexion en parallèle. */
        const val RACE_MS = 300L
        /**
         * Same value as C.LENGTH_UNSET.
         */
        private const val UNSET = -1L

        /** Test : retard du premier essai de connexion de chaque ouverture. */
        @JvmStatic
        var testFirstConnectStall: Long = 0L
    }
}
