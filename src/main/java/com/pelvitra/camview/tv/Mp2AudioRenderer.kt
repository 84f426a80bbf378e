package com.pelvitra.camview.tv

import android.content.Context
import android.os.Handler
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Util
import androidx.media3.decoder.CryptoConfig
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.DecoderAudioRenderer
import androidx.media3.exoplayer.audio.DefaultAudioSink
import com.pelvitra.camview.Diag

/**
 * Rendu audio pour le MP2 (audio/mpeg-L2) : le son est décodé par GraviCam
 * via Mp2MediaDecoder quand la box n'a pas de décodeur MP2.
 */
class Mp2AudioRenderer(
    ctx: Context,
    handler: Handler?,
    listener: AudioRendererEventListener?,
) : DecoderAudioRenderer<Mp2MediaDecoder>(
    handler,
    listener,
    DefaultAudioSink.Builder(ctx).build(),
) {
    /**
     * The flag is set on the playback thread and read elsewhere, so it is volatile. Nothing shown
     * ever resets it to false.
     */
    companion object {
        /** Passe à true dès qu'un décodeur MP2 GraviCam est créé. */
        @JvmStatic
        @Volatile
        var used: Boolean = false
    }

    override fun getName(): String = "GraviCamMp2"

    // Nombre de voies hors 1..2 : la sortie est vérifiée en PCM 16 bits stéréo
    override fun supportsFormatInternal(format: Format): Int {
        if (format.sampleMimeType != MimeTypes.AUDIO_MPEG_L2) return C.FORMAT_UNSUPPORTED_TYPE
        // These fallbacks must stay identical to Mp2MediaDecoder's outCh and formatRate. Otherwise
        // the sink is checked against a format the decoder does not produce.
        val ch = if (format.channelCount in 1..2) format.channelCount else 2
        val rate = if (format.sampleRate > 0) format.sampleRate else 48000
        if (!sinkSupportsFormat(Util.getPcmFormat(C.ENCODING_PCM_16BIT, ch, rate))) {
            return C.FORMAT_UNSUPPORTED_SUBTYPE
        }
        // The sink check runs before the DRM check, so an unusable sink reports
        // UNSUPPORTED_SUBTYPE even for encrypted input.
        if (format.cryptoType != C.CRYPTO_TYPE_NONE) return C.FORMAT_UNSUPPORTED_DRM
        return C.FORMAT_HANDLED
    }

    override fun createDecoder(format: Format, cryptoConfig: CryptoConfig?): Mp2MediaDecoder {
        used = true
        Diag.log("TV : son MP2 décodé par GraviCam (${format.sampleRate} Hz, ${format.channelCount} voie(s)) — la box n'a pas de décodeur MP2")
        return Mp2MediaDecoder(format)
    }

    /**
     * The sample rate comes from the decoder. It can switch from the format's value to the rate
     * read by the core once a frame is parsed.
     */
    override fun getOutputFormat(decoder: Mp2MediaDecoder): Format =
        Format.Builder()
            .setSampleMimeType(MimeTypes.AUDIO_RAW)
            .setChannelCount(decoder.outCh)
            .setSampleRate(decoder.sampleRate)
            .setPcmEncoding(C.ENCODING_PCM_16BIT)
            .build()
}
