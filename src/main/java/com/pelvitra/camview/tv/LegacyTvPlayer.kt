package com.pelvitra.camview.tv

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import android.widget.TextView
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import com.pelvitra.camview.ResourceMonitor
import com.pelvitra.camview.VideoTextureView
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Live TV player on android.media.MediaPlayer. Every MediaPlayer call runs in order on
 * [exec]; discarded players are reset and released on [reaper]. Failed streams are
 * retried forever, rotating through the URLs and their .ts/.m3u8 variants.
 */
class LegacyTvPlayer(
    private val view: VideoTextureView,
    private val status: TextView?,
) : VideoTextureView.SurfaceListener {

    private val main = Handler(Looper.getMainLooper())
    /**
     * A separate handler from main, so clearing timers with removeCallbacksAndMessages(null) never
     * drops pending status updates.
     */
    private val timer = Handler(Looper.getMainLooper())
    /** every native MediaPlayer call runs here, strictly in order */
    private val exec = Executors.newSingleThreadExecutor()
    /** reset() + release() of discarded players, so they never hold up [exec] */
    private val reaper = Executors.newSingleThreadExecutor()

    private var mp: MediaPlayer? = null
    private var urls: List<String> = emptyList()
    private var label = ""
    private var urlIdx = 0
    /**
     * Every callback and timer captures the generation it was made for and does nothing once gen
     * has moved on.
     */
    private var gen = 0
    private var released = false
    /** failures since the stream last played; also throttles the Diag log */
    private var failures = 0
    private var surface: Surface? = null

    /** player volume, applied on [exec] */
    @Volatile var volume: Float = 1f
        set(v) {
            field = v
            // Queued on exec so it is ordered after any pending player creation; mp is only
            // touched there.
            exec.execute { try { mp?.setVolume(v, v) } catch (e: Exception) {} }
        }

    var onPlaying: ((Boolean) -> Unit)? = null

    init {
        view.surfaceListener = this
        view.surface?.let { attach(it) }
    }

    /** take over the single shared surface callback after another handoff overwrote it */
    fun takeSurface() {
        if (view.surfaceListener !== this) {
            view.surfaceListener = this
            // Only records the surface and does not restart playback.
            view.surface?.let { if (surface !== it) surface = it }
        }
    }

    fun play(list: List<String>, name: String = "") {
        urls = withVariants(list)
        label = name
        urlIdx = 0
        failures = 0
        // Invalidates the previous stream's timers and listeners before the delayed start.
        gen++
        onPlaying?.invoke(false)
        timer.removeCallbacksAndMessages(null)
        // Calls within 250 ms collapse into one start, because each call clears the pending one.
        timer.postDelayed({ start() }, 250)
    }

    fun release() {
        released = true
        gen++
        timer.removeCallbacksAndMessages(null)
        main.removeCallbacksAndMessages(null)
        // The queued release still runs after shutdown(), since shutdown only refuses new tasks.
        exec.execute { releaseMp() }   // runs after the queued work; not awaited
        exec.shutdown()
        reaper.shutdown()
    }

    // ---- surface lifecycle --------------------------------------------------------

    private fun attach(s: Surface) {
        surface = s
        start()
    }

    override fun onSurfaceAvailable(s: Surface) = attach(s)

    /** Drops the current generation and releases the player on [exec], waiting up to 3 s. */
    override fun onSurfaceDestroyed(s: Surface): Boolean {
        gen++
        timer.removeCallbacksAndMessages(null)
        surface = null
        try {
            // Blocks the caller so the player lets go of the surface before it goes away. A
            // timeout or rejection is ignored.
            if (!exec.isShutdown) exec.submit(Runnable { releaseMp() }).get(3, TimeUnit.SECONDS)
        } catch (e: Exception) {}
        return true
    }

    // ---- connect cycle ------------------------------------------------------------

    private fun start() {
        if (released) return
        // Bumped even when there is no surface or URL below, so older callbacks stay dead either
        // way.
        val g = ++gen
        val s = surface ?: return
        val u = urls.getOrNull(urlIdx) ?: return
        showStatus(null)
        onPlaying?.invoke(false)
        // no image within 25 s counts as a failure
        timer.removeCallbacksAndMessages(null)
        timer.postDelayed({ if (g == gen) fail(g, "pas d'image après 25 s") }, 25_000L)
        val app = view.context.applicationContext
        val vol = volume
        exec.execute {
            releaseMp()
            // releaseMp runs before this check, so even a superseded start tears down the old
            // player.
            if (g != gen || released) return@execute   // superseded or released meanwhile
            try {
                val player = MediaPlayer()
                mp = player
                // Decremented only in releaseMp, which takes each player exactly once.
                ResourceMonitor.decoders.incrementAndGet()
                player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                // send our own User-Agent instead of the platform default
                player.setDataSource(app, Uri.parse(u), mapOf("User-Agent" to TvUa.value))
                player.setSurface(s)
                player.setVolume(vol, vol)
                player.setOnPreparedListener { m ->
                    if (g == gen) exec.execute { if (g == gen) try { m.start() } catch (e: Exception) {} }
                    // counts as playing 3 s after prepare unless something else happened first
                    timer.postDelayed({ if (g == gen) playing(g) }, 3_000L)
                }
                player.setOnVideoSizeChangedListener { _, w, h -> if (g == gen) view.setVideoSize(w, h) }
                player.setOnInfoListener { _, what, _ ->
                    when (what) {
                        MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> if (g == gen) playing(g)
                        MediaPlayer.MEDIA_INFO_BUFFERING_END -> if (g == gen) playing(g)
                        // buffering that does not end within 30 s counts as a failure
                        MediaPlayer.MEDIA_INFO_BUFFERING_START ->
                            if (g == gen) { timer.removeCallbacksAndMessages(null)
                                timer.postDelayed({ if (g == gen) fail(g, "mise en mémoire tampon trop longue") }, 30_000L) }
                    }
                    false
                }
                player.setOnErrorListener { _, what, extra ->
                    if (g == gen) fail(g, "erreur $what/$extra")
                    true   // handled: returning false would also fire OnCompletion
                }
                player.setOnCompletionListener { if (g == gen) fail(g, "flux terminé") }
                player.prepareAsync()
            } catch (e: Exception) {
                // Runs fail on the main thread, where gen, urlIdx and failures are otherwise
                // changed.
                main.post { if (g == gen) fail(g, "${e.javaClass.simpleName}: ${e.message}") }
            }
        }
    }

    /** Generation [g] is playing: clears failures, pending timers and the status line. */
    private fun playing(g: Int) {
        if (g != gen) return
        failures = 0
        timer.removeCallbacksAndMessages(null)
        showStatus(null)
        onPlaying?.invoke(true)
    }

    companion object {
        /**
         * Appends, after the originals, the .ts twin of every .m3u8 URL and the .m3u8 twin of
         * every .ts URL, keeping the query string.
         */
        internal fun withVariants(list: List<String>): List<String> {
            val out = ArrayList<String>(list)
            for (u in list) {
                // q is the part before '?', and rest is "" or begins with '?'. For example,
                // "a/live.m3u8?t=1" gives "a/live.ts?t=1".
                val q = u.substringBefore('?')
                val rest = u.substring(q.length)
                val v = when {
                    q.endsWith(".m3u8", true) -> q.dropLast(5) + ".ts" + rest
                    q.endsWith(".ts", true) -> q.dropLast(3) + ".m3u8" + rest
                    else -> null
                }
                // Skipped when the twin is already listed, for example when both forms were given.
                if (v != null && v !in out) out += v
            }
            return out
        }
    }

    /**
     * Counts a failure, moves on to the next URL and reconnects after 2 s, or after 15 s
     * once every URL failed twice. Diag gets the first failure and every fifth.
     */
    private fun fail(g: Int, why: String) {
        if (g != gen || released) return
        failures++
        onPlaying?.invoke(false)
        // Logs failures 1, 5, 10, 15 and so on.
        if (failures == 1 || failures % 5 == 0)
            Diag.log("TV « $label » — $why (${urls.getOrNull(urlIdx)?.substringAfterLast('.')})")
        // With a single URL the index stays at 0.
        if (urls.size > 1) urlIdx = (urlIdx + 1) % urls.size
        // after two rounds over all URLs, tell the user the channel is unavailable
        val allDead = failures >= urls.size * 2
        showStatus(
            L.t(if (allDead) "Chaîne indisponible pour le moment — nouvel essai…" else "Reconnexion…")
        )
        timer.removeCallbacksAndMessages(null)
        timer.postDelayed({ if (!released) start() }, if (allDead) 15_000L else 2_000L)
    }

    private fun releaseMp() {
        // taken exactly once: a second call finds mp == null
        val old = mp ?: return
        // Cleared first so any later call, including a nested one, returns early.
        mp = null
        ResourceMonitor.decoders.decrementAndGet()
        // no callbacks from the old player from here on
        try {
            old.setOnErrorListener(null)
            old.setOnInfoListener(null)
            old.setOnCompletionListener(null)
            old.setOnPreparedListener(null)
        } catch (e: Exception) {}
        // detach from the surface right away
        try { old.setSurface(null) } catch (e: Exception) {}
        // reset + release on the reaper; inline once released or shut down
        fun reap() { try { old.reset() } catch (e: Exception) {}; try { old.release() } catch (e: Exception) {} }
        // Once released, the reaper is shut down, so reset and release run inline on exec.
        if (!released && !reaper.isShutdown) {
            // If execute is rejected between the check and the call, this falls through to the
            // inline reap.
            try { reaper.execute(::reap); return } catch (e: Exception) {}
        }
        reap()
    }

    private fun showStatus(t: String?) {
        main.post {
            status?.apply {
                if (t == null) visibility = View.GONE
                else { text = t; visibility = View.VISIBLE }
            }
        }
    }
}
