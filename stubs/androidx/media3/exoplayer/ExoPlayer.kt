// Stand-in for androidx.media3.exoplayer (no registry serves it): the members GraviCam calls.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/** Un rendu (audio, vidéo) que le lecteur reçoit. */
interface Renderer {
    fun getName(): String
    fun supportsFormat(format: Format): Int
}

/** Crée les rendus du lecteur ; leurs événements passent par [eventHandler]. */
fun interface RenderersFactory { fun createRenderers(eventHandler: Handler): Array<Renderer> }

/**
 * Lecteur. Celui-ci ne décode rien : à prepare(), il ouvre la source de données de l'élément
 * sur un fil, lit ses octets, passe en STATE_READY et annonce la première image dès les
 * premiers octets ; en fin de flux, STATE_ENDED ; une ouverture ou une lecture en échec est
 * reprise selon la LoadErrorHandlingPolicy, sinon onPlayerError. Les écouteurs sont appelés
 * sur le fil qui a construit le lecteur.
 */
class ExoPlayer private constructor(b: Builder) {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        internal var renderers: RenderersFactory = RenderersFactory { emptyArray() }
        internal var dataSources: DataSource.Factory? = null
        internal var extractors = DefaultExtractorsFactory()
        internal var policy: LoadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy()
        internal var codecs: MediaCodecAdapter.Factory? = null
        fun setRenderersFactory(f: RenderersFactory) = apply { renderers = f }
        fun setDataSourceFactory(f: DataSource.Factory) = apply { dataSources = f }
        fun setExtractorsFactory(f: DefaultExtractorsFactory) = apply { extractors = f }
        fun setLoadErrorHandlingPolicy(p: LoadErrorHandlingPolicy) = apply { policy = p }
        fun setCodecAdapterFactory(f: MediaCodecAdapter.Factory) = apply { codecs = f }
        fun build(): ExoPlayer = ExoPlayer(this)
    }

    private val app = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private val dataSources = b.dataSources ?: error("aucune source de données")
    private val policy = b.policy
    // Gardés pour la forme : sans décodage, ni rendus, ni extracteurs, ni décodeurs ne servent.
    private val renderers: List<Renderer> = b.renderers.createRenderers(app).toList()
    private val extractorsFactory = b.extractors
    private val codecAdapterFactory = b.codecs
    private var item: MediaItem? = null
    @Volatile private var session = 0
    @Volatile private var source: DataSource? = null
    @Volatile private var released = false

    var playbackState = Player.STATE_IDLE
        private set
    var playWhenReady = false
    var volume = 1f
    private var surface: Surface? = null

    fun addListener(l: Player.Listener) { listeners.addIfAbsent(l) }
    fun setMediaItem(mediaItem: MediaItem) { item = mediaItem }
    fun setVideoSurface(surface: Surface?) { this.surface = surface }

    /** Ouvre et lit l'élément sur un fil. */
    fun prepare() {
        val uri = item?.uri ?: return
        if (released || playbackState != Player.STATE_IDLE) return
        val s = ++session
        setState(s, Player.STATE_BUFFERING)
        Thread({ load(s, uri) }, "exo-load").apply { isDaemon = true }.start()
    }

    private fun load(s: Int, uri: android.net.Uri) {
        var errors = 0
        val buf = ByteArray(64 * 1024)
        while (s == session) {
            val src = dataSources.createDataSource()
            source = src
            try {
                src.open(DataSpec(uri))
                var first = true
                while (s == session) {
                    val n = src.read(buf, 0, buf.size)
                    if (n == C.RESULT_END_OF_INPUT) { setState(s, Player.STATE_ENDED); return }
                    if (n > 0 && first) {
                        first = false; errors = 0
                        setState(s, Player.STATE_READY)
                        post(s) { for (l in listeners) l.onRenderedFirstFrame() }
                    }
                }
                return
            } catch (e: IOException) {
                if (s != session) return
                errors++
                val delay = policy.getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo(e, errors))
                if (delay == C.TIME_UNSET || errors > policy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA)) {
                    val err = PlaybackException("Source error", e,
                        (e as? DataSourceException)?.reason ?: PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                    post(s) { playbackState = Player.STATE_IDLE; for (l in listeners) l.onPlayerError(err) }
                    return
                }
                try { Thread.sleep(delay) } catch (_: InterruptedException) { return }
            } finally {
                try { src.close() } catch (_: Exception) {}
                if (source === src) source = null
            }
        }
    }

    private fun post(s: Int, r: () -> Unit) { app.post { if (s == session && !released) r() } }

    private fun setState(s: Int, st: Int) = post(s) {
        if (playbackState != st) { playbackState = st; for (l in listeners) l.onPlaybackStateChanged(st) }
    }

    /** Arrête la lecture en cours (la source est fermée). */
    fun stop() {
        session++
        try { source?.close() } catch (_: Exception) {}
        playbackState = Player.STATE_IDLE
    }

    fun release() {
        stop()
        released = true
        listeners.clear()
    }
}
