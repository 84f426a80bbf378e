package com.pelvitra.camview.tv

import android.os.SystemClock
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache DNS pour les flux IPTV.
 *
 * On résout les noms d'hôte à l'avance, en fond, et on garde les adresses en
 * cache pour éviter une résolution à chaque changement de chaîne.
 *
 * On ne sert jamais une entrée plus vieille que [MAX_AGE_MS] : au-delà, on
 * re-résout de façon synchrone.
 */
object TvDns {

    /** Plafond absolu de péremption. Au-delà : re-résolution forcée, jamais servie. */
    const val MAX_AGE_MS = 6L * 60 * 60 * 1000

    /** Seuil de rafraîchissement en tâche de fond. */
    const val REFRESH_MS = 30_000L

    private class Entry(val addrs: List<InetAddress>, val at: Long)

    private val cache = ConcurrentHashMap<String, Entry>()
    private val refreshing = ConcurrentHashMap.newKeySet<String>()

    /** Résolveur injecté par les tests. Null en production. */
    @JvmStatic var testResolver: ((String) -> List<InetAddress>?)? = null

    /**
     * Tests : exécute les rafraîchissements de fond de façon synchrone
     * (pas de Thread).
     */
    @JvmStatic var testNoThread: Boolean = false

    /**
     * A test resolver returning null falls back to the system lookup.
     */
    @Throws(UnknownHostException::class)
    private fun lookup(host: String): List<InetAddress> =
        testResolver?.invoke(host) ?: InetAddress.getAllByName(host).toList()

    private fun isLiteral(h: String) = h.isNotEmpty() && (h[0].isDigit() && h.all { it.isDigit() || it == '.' } || ':' in h)

    /** Résout (synchrone). Renvoie les adresses + un libellé pour les réglages. */
    @Throws(UnknownHostException::class)
    fun resolve(host: String): Pair<List<InetAddress>, String> {
        if (isLiteral(host)) {
            // IP brute (ou IPv6) déjà connue : rien à résoudre.
            return InetAddress.getAllByName(host).toList() to ""
        }
        val now = SystemClock.elapsedRealtime()
        val hit = cache[host]
        // On ne sert que ce qui n'est pas périmé.
        if (hit != null && hit.addrs.isNotEmpty()) {
            // elapsedRealtime is monotonic, so ages ignore wall-clock changes. An entry 45 s old
            // is served and refreshed in the background; one past 6 h is looked up again here.
            val age = now - hit.at
            if (age < MAX_AGE_MS) {
                if (age > REFRESH_MS) refreshLater(host)
                return hit.addrs to "nom gardé"
            }
        }
        val t = System.nanoTime()
        // A failed lookup throws before the cache is touched, leaving any old entry in place.
        val a = lookup(host)
        cache[host] = Entry(a, SystemClock.elapsedRealtime())
        val ms = (System.nanoTime() - t) / 1_000_000
        return a to "nom $ms ms"
    }

    /** Préchauffe en fond le nom d'hôte d'une URL de flux (préfixe « hls| » accepté). */
    fun warm(url: String) {
        // substringAfter keeps the whole string when there is no "hls|" prefix. A malformed URL
        // just skips warming.
        val host = try { URL(url.substringAfter("hls|")).host } catch (_: Exception) { null }
        if (host.isNullOrEmpty() || isLiteral(host)) return
        val hit = cache[host]
        if (hit == null || SystemClock.elapsedRealtime() - hit.at > REFRESH_MS) refreshLater(host)
    }

    private fun refreshLater(host: String) {
        // At most one refresh per host is in flight. The host is removed in finally so a later
        // call can retry.
        if (!refreshing.add(host)) return
        val task = Runnable {
            try {
                val a = lookup(host)
                // Errors and empty results keep the previous entry.
                if (a.isNotEmpty()) cache[host] = Entry(a, SystemClock.elapsedRealtime())
            } catch (_: Throwable) {
            } finally {
                refreshing.remove(host)
            }
        }
        if (testNoThread) { task.run(); return }
        // A daemon thread does not keep the JVM alive.
        Thread(task, "tv-dns").apply { isDaemon = true }.start()
    }

    /** Oublie un hôte : le prochain resolve re-résout. */
    fun forget(host: String) { cache.remove(host) }

    /** Vrai si l'hôte est en cache. */
    fun known(host: String): Boolean = cache.containsKey(host)

    /** Vide tout le cache. */
    fun clear() { cache.clear(); refreshing.clear() }
}
