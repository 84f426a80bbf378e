package com.pelvitra.camview.tv

import android.os.Handler
import android.os.Looper
import com.pelvitra.camview.Diag
import java.util.concurrent.ConcurrentHashMap

/** File d'attente d'EPG par chaîne, à toute petite vitesse.
 *   - une seule requête à la fois, avec ~150 ms entre deux travaux de fond ;
 *   - AUCUN travail de fond pendant la mise en attente (hold) ;
 *   - la chaîne qu'on VEUT voir monte en tête de file et passe en priorité urgente.
 *  On ne conserve que la fenêtre de DAYS jours nécessaire à l'affichage. */
object GuideLoader {
    private class Job(val id: String, val name: String, val streamId: Int, val src: TvSource, var urgent: Boolean)

    private val cache = ConcurrentHashMap<String, Pair<Long, List<Programme>>>()
    private val queue = ArrayDeque<Job>()
    private val lock = Object()
    private val main = Handler(Looper.getMainLooper())
    private var worker: Thread? = null

    /** Durée de vie d'une entrée du cache. */
    private const val KEEP_MS = 6 * 3600_000L
    /** Durée maximale d'une mise en attente non libérée. */
    private const val HOLD_MAX_MS = 10_000L
    /** Nombre de jours conservés par trim(). */
    const val DAYS = 5
    const val MAX_PER_GROUP = 120

    @Volatile var fetchCount = 0
    @Volatile var fetchedDuringHold = 0   // récupéré pendant la pause lecture : doit rester à 0
    @JvmStatic var testFetch: ((Int) -> List<Programme>?)? = null  // tests
    var onLoaded: ((String, List<Programme>) -> Unit)? = null

    /**
     * Expired entries are not removed, only hidden.
     */
    fun get(id: String): List<Programme>? = cache[id]?.takeIf {
        android.os.SystemClock.elapsedRealtime() - it.first < KEEP_MS
    }?.second
    fun put(id: String, l: List<Programme>) {
        cache[id] = android.os.SystemClock.elapsedRealtime() to trim(l)
    }
    fun clearCache() { cache.clear() }

    @Volatile private var holdUntil = 0L   // périmètre de sécurité si on oublie de libérer
    fun hold() { holdUntil = android.os.SystemClock.elapsedRealtime() + HOLD_MAX_MS }
    fun release() { holdUntil = 0; synchronized(lock) { lock.notifyAll() } }
    val holding get() = android.os.SystemClock.elapsedRealtime() < holdUntil

    /** Attend la fin de l'occupation de la lecture (travail de fond bloqué en attendant). */
    fun waitIdle() {
        while (true) {
            val left = holdUntil - android.os.SystemClock.elapsedRealtime()
            if (left <= 0) return
            synchronized(lock) {
                // Capped at 500 ms so a hold extended by hold() is re-read; release() wakes us at
                // once.
                try { lock.wait(left.coerceAtMost(500) ) } catch (e: InterruptedException) { return }
            }
        }
    }

    fun enqueue(list: List<Channel>, src: TvSource, front: Boolean = false) {
        if (src.type != TvSource.XTREAM) return
        val items = list.asSequence()
            .filter { it.streamId > 0 && get(it.id) == null }
            .take(MAX_PER_GROUP)
            .toList()   // matérialise tout de suite
        if (items.isEmpty()) return
        synchronized(lock) {
            // Remplace les éventuels travaux existants pour ces chaînes par les nouveaux.
            val ids = items.map { it.id }.toHashSet()
            val keep = queue.filter { ids.contains(it.id) }.associateBy { it.id }   // garde les travaux déjà en file
            queue.removeAll { ids.contains(it.id) && !it.urgent }
            // Les travaux URGENTS déjà en tête restent DEVANT la passe de fond entrante.
            val fresh = items.filter { keep[it.id]?.urgent != true }.map { keep[it.id] ?: Job(it.id, it.name, it.streamId, src, false) }
            if (front) {
                val urgents = ArrayList<Job>()
                while (queue.isNotEmpty() && queue.first().urgent) urgents += queue.removeFirst()
                // Resulting order: urgents already at the head, then the incoming channels, then
                // the rest of the old queue.
                queue.addAll(0, fresh); queue.addAll(0, urgents)
            } else queue.addAll(fresh)
            start(); lock.notifyAll()
        }
    }

    /** La chaîne demandée : on la charge en priorité. */
    fun urgent(c: Channel, src: TvSource) {
        if (src.type != TvSource.XTREAM || c.streamId <= 0) return
        synchronized(lock) {
            queue.removeAll { it.id == c.id }
            queue.addFirst(Job(c.id, c.name, c.streamId, src, true))
            start(); lock.notifyAll()
        }
    }

    /** Vide les travaux de fond. */
    fun stop() { synchronized(lock) { queue.removeAll { !it.urgent }; lock.notifyAll() } }

    fun pending() = synchronized(lock) { queue.size }

    private fun start() {
        if (worker?.isAlive == true) return
        worker = Thread({ loop() }, "camview-guide").apply {
            isDaemon = true; priority = Thread.MIN_PRIORITY; start()
        }
    }

    private fun loop() {
        while (true) {
            val job = synchronized(lock) {
                while (queue.isEmpty()) {
                    try { lock.wait() } catch (e: InterruptedException) { return }
                }
                queue.first()
            }
            // Les travaux de fond attendent la fin de la lecture (un urgent arrivé en tête
            // de file les laisse passer).
            if (!job.urgent) {
                // Poll every 200 ms because the hold ends by the clock without any notify; an
                // urgent job reaching the head ends the wait early.
                while (holding && synchronized(lock) { queue.firstOrNull()?.urgent != true }) {
                    synchronized(lock) { try { lock.wait(200) } catch (e: InterruptedException) { return } }
                }
                // Garde l'identité : un urgent l'a-t-il pris / remplacé pendant l'attente ?
                val kept = synchronized(lock) {
                    // Compare by reference, not by id: while we waited, an urgent job for the same
                    // channel may have replaced this one, and that one must not be removed here.
                    if (queue.firstOrNull() !== job) null else queue.removeFirst()
                }
                if (kept == null) continue     // on reprend en tête au tour suivant
            } else synchronized(lock) { queue.remove(job) }
            // Another job may have cached this channel since it was queued.
            if (get(job.id) != null) continue
            // Possible if a hold began after the wait above ended; it counts such fetches.
            if (holding && !job.urgent) fetchedDuringHold++
            fetchCount++
            val r = try {
                // A null from testFetch falls through to the real fetch.
                testFetch?.invoke(job.streamId)
                    ?: Xtream(job.src.server, job.src.user, job.src.pass).fullEpg(job.streamId)
            } catch (e: Exception) { null }
            if (r != null) {
                put(job.id, r)
                val kept = get(job.id) ?: emptyList()
                // On rapporte ce qui a été conservé, pas le brut.
                if (job.urgent && kept.isNotEmpty()) {
                    Diag.log("TV : guide de « ${job.name} » : ${kept.size} programme(s) " +
                        "sur $DAYS jour(s) au plus")
                }
                main.post { onLoaded?.invoke(job.id, kept) }
            } else if (job.urgent) main.post { onLoaded?.invoke(job.id, emptyList()) }
            // Le tempo ne s'applique qu'aux travaux de fond : un urgent n'attend pas.
            try { Thread.sleep(if (job.urgent) 0 else 150) } catch (e: InterruptedException) { return }
        }
    }

    /** Ramène le brut à la fenêtre du guide : du début du jour courant à DAYS jours plus loin. */
    fun trim(l: List<Programme>, now: Long = System.currentTimeMillis()): List<Programme> {
        // Limites calées sur le début du jour courant.
        val today = java.util.Calendar.getInstance().apply {
            timeInMillis = now
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
        }
        val dayStart = today.timeInMillis
        // Adding calendar days keeps midnight across a DST change, so the window is not always
        // exactly 120 hours.
        today.add(java.util.Calendar.DAY_OF_YEAR, DAYS)
        val dayEnd = today.timeInMillis
        // A programme without a valid end counts as 1 ms long. Example at 14:30 on day D: the
        // window is D 00:00 to D+5 00:00, so a show from D-1 23:00 to D 01:00 is kept.
        return l.filter { p -> (if (p.end > p.start) p.end else p.start + 1).let { fin ->
            fin > dayStart && p.start < dayEnd } }
    }

    /** Programme en cours (début <= maintenant < fin) et le prochain. */
    fun nowNext(l: List<Programme>, now: Long = System.currentTimeMillis()): List<Programme> {
        if (l.isEmpty()) return l
        // On ne compte que les débuts réels (start >= 1) ; à défaut, le premier programme
        // sans fin connue (end = 0) ou pas encore terminé.
        val cur = l.firstOrNull { p -> p.start in 1..now && p.end > now }
            ?: l.firstOrNull { it.end == 0L || it.end > now } ?: return emptyList()
        val next = nextAfter(l, cur)
        return listOfNotNull(cur, next)
    }

    /** Le programme qui suit `cur` : celui qui débute le plus tôt, au plus tôt une minute
     *  avant la fin de `cur`. */
    fun nextAfter(l: List<Programme>, cur: Programme): Programme? {
        // Example: cur ends at 21:00, so the next one may start from 20:59 on; this tolerates a
        // one-minute overlap.
        val cutoff = if (cur.end > cur.start) cur.end - 60_000L else cur.start + 1
        return l.filter { it !== cur && it.start >= cutoff }
            .minByOrNull { it.start }
    }
}
