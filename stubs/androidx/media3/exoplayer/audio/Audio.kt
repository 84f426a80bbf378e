// Stand-in for androidx.media3.exoplayer.audio (no registry serves it): the members GraviCam calls.
package androidx.media3.exoplayer.audio

import android.content.Context
import android.content.IntentFilter
import android.media.AudioFormat
import android.media.AudioManager
import android.os.Handler
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.CryptoConfig
import androidx.media3.decoder.Decoder
import androidx.media3.exoplayer.Renderer

/** Encodages que la sortie audio accepte tels quels (HDMI). */
class AudioCapabilities private constructor(private val encodings: IntArray) {
    fun supportsEncoding(encoding: Int) = encoding in encodings

    companion object {
        /** Lu sur l'annonce (collante) de branchement HDMI ; sans elle, PCM 16 bits seulement. */
        @JvmStatic fun getCapabilities(context: Context): AudioCapabilities {
            val i = context.registerReceiver(null, IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG))
            val plugged = i?.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1
            val enc = if (plugged) i?.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS) else null
            return AudioCapabilities(enc ?: intArrayOf(AudioFormat.ENCODING_PCM_16BIT))
        }
    }
}

/** Écouteur des événements du rendu audio. */
interface AudioRendererEventListener

/** Sortie audio. */
interface AudioSink { fun supportsFormat(format: Format): Boolean }

/** Sortie par AudioTrack : PCM brut dont l'appareil sait ouvrir la piste. */
class DefaultAudioSink private constructor() : AudioSink {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) { fun build() = DefaultAudioSink() }

    override fun supportsFormat(format: Format): Boolean {
        if (format.sampleMimeType != MimeTypes.AUDIO_RAW || format.sampleRate <= 0) return false
        val mask = when (format.channelCount) {
            1 -> AudioFormat.CHANNEL_OUT_MONO; 2 -> AudioFormat.CHANNEL_OUT_STEREO; else -> return false
        }
        return android.media.AudioTrack.getMinBufferSize(format.sampleRate, mask, format.pcmEncoding) > 0
    }
}

/**
 * Rendu audio qui décode par un Decoder de l'appli et joue le PCM sur un AudioSink
 * (le lecteur de remplacement ne décode pas : il garde le rendu sans l'ouvrir).
 */
abstract class DecoderAudioRenderer<T : Decoder<*, *, *>>(
    @Suppress("UNUSED_PARAMETER") eventHandler: Handler?,
    @Suppress("UNUSED_PARAMETER") eventListener: AudioRendererEventListener?,
    private val audioSink: AudioSink,
) : Renderer {
    protected abstract fun supportsFormatInternal(format: Format): Int
    protected abstract fun createDecoder(format: Format, cryptoConfig: CryptoConfig?): T
    protected abstract fun getOutputFormat(decoder: T): Format

    protected fun sinkSupportsFormat(format: Format) = audioSink.supportsFormat(format)

    final override fun supportsFormat(format: Format) = supportsFormatInternal(format)
}
