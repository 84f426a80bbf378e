package com.pelvitra.camview.tv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.View
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import com.pelvitra.camview.ResourceMonitor
import com.pelvitra.camview.VideoTextureView
import java.util.concurrent.atomic.AtomicLong

/**
 * Lecteur des chaînes TV sur Media3. Les adresses de la chaîne sont essayées l'une après
 * l'autre, suivies de leur jumelle .ts/.m3u8 ; une adresse morte affiche « Reconnexion… » et
 * passe à la suivante. Le client HTTP est RawHttpDataSource (octets comptés, premier octet
 * daté). Une horloge d'une seconde ([TickTask]) tient le message d'état et surveille que les
 * octets arrivent. Réglage « lecteur Android » : la lecture passe par [LegacyTvPlayer].
 */
class TvPlayer(private var video: VideoTextureView, private var status: TextView?) : VideoTextureView.SurfaceListener {
    private val ctx = video.context.applicationContext
    val main = Handler(Looper.getMainLooper())
    /** Génération : chaque play() et release() la change ; les tâches d'une autre s'arrêtent. */
    @Volatile var gen = 0
    @Volatile var released = false
    @Volatile var firstFrame = false
    var exo: ExoPlayer? = null
    /** Sources HTTP du lecteur encore à fermer ; celles de l'essai en cours. */
    val openHttp = ArrayList<RawHttpDataSource>()
    val attemptSources = ArrayList<RawHttpDataSource>()
    val bytes = AtomicLong()
    val attemptBytes = AtomicLong()
    @Volatile var firstByteAt = 0L
    var volume = 1f
        set(v) { field = v; exo?.volume = v; legacy?.volume = v }
    var channelName: String? = null
    /** Une image de la chaîne est à l'écran. */
    val showing: Boolean get() = !released && playing

    private var legacy: LegacyTvPlayer? = null
    private var onPlaying: ((Boolean) -> Unit)? = null
    private var playing = false
    private var urls: List<String> = emptyList()
    private var idx = 0
    /** Échecs depuis la dernière image ; le dernier échec noté au journal. */
    private var failures = 0
    private var loggedAt = 0L
    private var attemptAt = 0L
    private var lastBytes = 0L
    private var lastBytesAt = 0L
    private var slow = false
    private var blockedLogged = false
    /** Zapping : délai choisi par ZapOpen (index) et fermeture de la chaîne précédente. */
    private var zapIdx = -1
    private var zapFrom = 0L

    /** Décodeurs : ouverture par CodecAdapterCreator, reprise si la box n'a pas encore libéré le précédent. */
    private val codecs = MediaCodecAdapter.Factory { cfg ->
        val create = CodecAdapterCreator(MediaCodecAdapter.Factory.getDefault(ctx), cfg)
        var tries = 1
        var adapter: MediaCodecAdapter? = null
        while (adapter == null) {
            adapter = try { create() } catch (e: Exception) {
                if (tries++ >= 3) throw e
                Diag.log("TV : décodeur ${cfg.codecInfo.name} pas encore libre (${e.message}) — nouvel essai")
                Thread.sleep(200)
                null
            }
        }
        adapter
    }

    init {
        video.surfaceListener = this
        synchronized(live) { live.add(this) }
    }

    fun setOnPlaying(cb: (Boolean) -> Unit) { onPlaying = cb }

    /** Joue la chaîne [name] par ses adresses [urls]. */
    fun play(urls: List<String>, name: String) {
        if (released) return
        channelName = name
        val g = ++gen
        report(false)
        if (TvStore.engine(ctx) == TvStore.ENGINE_ANDROID) {
            closeExo()
            val l = legacy ?: LegacyTvPlayer(video, status).also {
                legacy = it
                it.volume = volume
                it.onPlaying = { p -> report(p) }
                Diag.log("TV : lecteur Android (réglage)")
            }
            l.takeSurface()
            l.play(urls, name)
            return
        }
        legacy?.let { it.release(); legacy = null; video.surfaceListener = this }
        this.urls = LegacyTvPlayer.withVariants(TvStore.orderFormats(ctx, urls))
        this.urls.forEach { TvDns.warm(it) }
        idx = 0
        failures = 0
        showStatus(null)
        // Zapping : la chaîne suivante s'ouvre le délai appris après la fermeture de la précédente.
        val delay = if (closeExo()) {
            zapIdx = ZapOpen.choose(ctx); zapFrom = SystemClock.elapsedRealtime(); ZapOpen.ms(zapIdx)
        } else { zapIdx = -1; 0L }
        main.postDelayed({ if (g == gen && !released) open(g) }, delay)
        main.postDelayed(TickTask(g, this), 1_000)
    }

    /** Un essai : un lecteur Media3 sur l'adresse courante. */
    private fun open(g: Int) {
        val u = urls.getOrNull(idx) ?: return
        firstFrame = false; slow = false; blockedLogged = false
        attemptBytes.set(0); firstByteAt = 0
        synchronized(openHttp) { attemptSources.clear() }
        attemptAt = SystemClock.elapsedRealtime()
        lastBytes = bytes.get(); lastBytesAt = attemptAt
        val http = RawHttpDataSource.Factory(TvUa.value)
            .setTransferListener(HttpTransferListener(this))
            .setOnCreate(HttpSourceRegistrar(this))
        val p = ExoPlayer.Builder(ctx)
            .setDataSourceFactory(http)
            .setExtractorsFactory(TvPlayerExtractors())
            .setLoadErrorHandlingPolicy(TvLoadPolicy())
            .setRenderersFactory { h -> arrayOf(Mp2AudioRenderer(ctx, h, null)) }
            .setCodecAdapterFactory(codecs)
            .build()
        exo = p
        ResourceMonitor.decoders.incrementAndGet()
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (exo !== p || g != gen) return
                when (playbackState) {
                    Player.STATE_ENDED -> fail(g, "flux terminé", null)
                    Player.STATE_BUFFERING -> if (firstFrame) showSlow(g)
                    Player.STATE_READY -> if (slow) { slow = false; main.post(HideSlowLaterTask(g, this@TvPlayer)) }
                }
            }
            override fun onRenderedFirstFrame() { if (exo === p && g == gen) shown(g) }
            // Media3 appelle l'écouteur sur le fil principal (celui qui a créé le lecteur).
            override fun onVideoSizeChanged(videoSize: VideoSize) { if (exo === p && g == gen) video.setVideoSize(videoSize.width, videoSize.height) }
            override fun onPlayerError(error: PlaybackException) { if (exo === p && g == gen) fail(g, describe(error), error) }
        })
        p.setVideoSurface(video.surface)
        p.volume = volume
        p.setMediaItem(MediaItem.fromUri(u))
        p.playWhenReady = true
        p.prepare()
    }

    /** Première image de l'essai : l'état s'efface, le zapping mesuré est noté. */
    private fun shown(g: Int) {
        val now = SystemClock.elapsedRealtime()
        firstFrame = true
        failures = 0
        showStatus(null)
        if (zapIdx >= 0) { ZapOpen.record(ctx, zapIdx, now - zapFrom); zapIdx = -1 }
        val src = synchronized(openHttp) { attemptSources.lastOrNull() }
        Diag.log("TV « $channelName » : image en ${now - attemptAt} ms" +
            (if (firstByteAt > 0) " (1er octet ${firstByteAt - attemptAt} ms" + (src?.brief()?.let { if (it.isEmpty()) "" else " · $it" } ?: "") + ")" else ""))
        if (g == gen) report(true)
    }

    private fun showSlow(g: Int) {
        if (slow || g != gen) return
        slow = true
        showStatus(L.t("Chargement lent…"))
    }

    /**
     * Un essai a échoué : adresse suivante (puis les jumelles), « Reconnexion… » et nouvel essai
     * 2 s plus tard, ou 15 s une fois chaque adresse en échec deux fois. Un TS refusé par le
     * serveur (réponse HTTP d'erreur) est retenu : ses adresses HLS passeront d'abord.
     */
    private fun fail(g: Int, why: String, error: Throwable?) {
        if (g != gen || released) return
        val now = SystemClock.elapsedRealtime()
        failures++
        report(false)
        val u = urls.getOrNull(idx) ?: return
        val src = synchronized(openHttp) { attemptSources.lastOrNull() }
        // Au journal : le premier échec d'une série, puis au plus un par minute.
        if (failures == 1 || RecentErrorCheck(now)(loggedAt)) {
            loggedAt = now
            Diag.log("TV « $channelName » — $why (${u.substringBefore('?').substringAfterLast('.')})" +
                (src?.let { " · " + it.trace() } ?: ""))
        }
        if (error != null && causes(error).any { it is HttpDataSource.InvalidResponseCodeException })
            TvStore.rememberRefused(ctx, u)
        closeExo()
        if (urls.size > 1) idx = (idx + 1) % urls.size
        val allDead = failures >= urls.size * 2
        showStatus(L.t(if (allDead) "Chaîne indisponible pour le moment — nouvel essai…" else "Reconnexion…"))
        main.postDelayed({ if (g == gen && !released) open(g) }, if (allDead) 15_000L else 2_000L)
    }

    /** Chaîne des causes d'une erreur, de l'erreur elle-même à la plus profonde. */
    private fun causes(e: Throwable) = generateSequence(e) { ErrorCause(it) }.take(10)

    /** Erreur lisible : le code HTTP s'il y en a un, sinon le message de la cause la plus profonde. */
    private fun describe(e: PlaybackException): String {
        val all = causes(e).toList()
        all.firstNotNullOfOrNull { it as? HttpDataSource.InvalidResponseCodeException }?.let { return "HTTP ${it.responseCode}" }
        val deep = all.last()
        return "${e.errorCodeName} : ${deep.message ?: deep.javaClass.simpleName}"
    }

    /**
     * Appelé chaque seconde : sans première image, note une fois où l'ouverture coince (après
     * 8 s) et abandonne l'essai après 25 s ; en lecture, plus d'octets depuis 2 s affiche
     * « Chargement lent… », et au-delà de la réserve choisie (5, 8 ou 15 s) l'essai est repris.
     */
    fun tick(gen: Int) {
        if (gen != this.gen || released || legacy != null || exo == null) return
        val now = SystemClock.elapsedRealtime()
        val b = bytes.get()
        if (b != lastBytes) {
            lastBytes = b; lastBytesAt = now
            if (slow && firstFrame) { slow = false; main.post(HideSlowLaterTask(gen, this)) }
        }
        if (!firstFrame) {
            val waited = now - attemptAt
            if (waited >= 8_000 && !blockedLogged) {
                blockedLogged = true
                val src = synchronized(openHttp) { attemptSources.lastOrNull() }
                Diag.log("TV « $channelName » : pas d'image après ${waited / 1000} s — ${src?.blocked() ?: "aucune connexion"}")
            }
            if (waited >= 25_000) fail(gen, "pas d'image après 25 s", null)
            return
        }
        val idle = now - lastBytesAt
        val limit = when (TvStore.buffer(ctx)) {
            TvStore.BUFFER_FAST -> 5_000L
            TvStore.BUFFER_SAFE -> 15_000L
            else -> 8_000L
        }
        if (idle >= limit) fail(gen, "plus aucune donnée depuis ${idle / 1000} s", null)
        else if (idle >= 2_000) showSlow(gen)
    }

    /** Message d'état sur la vidéo (null = masqué). */
    fun showStatus(t: String?) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { showStatus(t) }; return }
        status?.apply {
            if (t == null) visibility = View.GONE
            else { text = t; visibility = View.VISIBLE }
        }
    }

    private fun report(p: Boolean) {
        playing = p
        onPlaying?.invoke(p)
    }

    /** Ferme le lecteur en cours et ses connexions (hors du fil principal) ; false s'il n'y en avait pas. */
    private fun closeExo(): Boolean {
        val p = exo ?: return false
        exo = null
        p.release()
        ResourceMonitor.decoders.decrementAndGet()
        val open = synchronized(openHttp) { ArrayList(openHttp).also { openHttp.clear(); attemptSources.clear() } }
        if (open.isNotEmpty()) Thread({ open.forEach { try { it.close() } catch (_: Exception) {} } }, "tv-close")
            .apply { isDaemon = true }.start()
        return true
    }

    fun release() {
        if (released) return
        released = true
        gen++
        main.removeCallbacksAndMessages(null)
        closeExo()
        legacy?.release(); legacy = null
        playing = false
        if (video.surfaceListener === this) video.surfaceListener = null
        synchronized(live) { live.remove(this) }
    }

    override fun onSurfaceAvailable(s: Surface) { exo?.setVideoSurface(s) }

    override fun onSurfaceDestroyed(s: Surface): Boolean {
        exo?.setVideoSurface(null)
        return true
    }

    companion object {
        /** Lecteurs non libérés. */
        private val live = ArrayList<TvPlayer>()

        /** Le lecteur encore ouvert sur le flux [name] (Media3), rattaché à cette vue ; sinon null. */
        fun adopt(video: VideoTextureView, status: TextView?, name: String): TvPlayer? {
            val p = synchronized(live) { live.lastOrNull { !it.released && it.legacy == null && it.channelName == name } }
                ?: return null
            if (p.video !== video && p.video.surfaceListener === p) p.video.surfaceListener = null
            p.video = video
            p.status = status
            video.surfaceListener = p
            p.exo?.setVideoSurface(video.surface)
            return p
        }
    }
}
