// Stand-in for androidx.media3.common.util (no registry serves it): the members GraviCam calls.
package androidx.media3.common.util

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

/** Marque des API instables de Media3 (à accepter par @OptIn). */
@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi

object Util {
    /** Format PCM brut de l'encodage, du nombre de voies et de la fréquence donnés. */
    @JvmStatic fun getPcmFormat(pcmEncoding: Int, channels: Int, sampleRate: Int): Format =
        Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(pcmEncoding)
            .setChannelCount(channels).setSampleRate(sampleRate).build()
}
