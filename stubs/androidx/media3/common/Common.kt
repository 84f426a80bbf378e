// Stand-in for androidx.media3.common (no registry serves it): the members GraviCam calls.
package androidx.media3.common

import android.net.Uri

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val LENGTH_UNSET = -1L
    const val RESULT_END_OF_INPUT = -1
    const val ENCODING_PCM_16BIT = android.media.AudioFormat.ENCODING_PCM_16BIT
    const val CRYPTO_TYPE_NONE = 0
    const val BUFFER_FLAG_END_OF_STREAM = 4
    const val DATA_TYPE_MEDIA = 1
    const val FORMAT_HANDLED = 4
    const val FORMAT_UNSUPPORTED_DRM = 2
    const val FORMAT_UNSUPPORTED_SUBTYPE = 1
    const val FORMAT_UNSUPPORTED_TYPE = 0
}

object MimeTypes {
    const val VIDEO_H264 = "video/avc"
    const val VIDEO_H265 = "video/hevc"
    const val VIDEO_MPEG2 = "video/mpeg2"
    const val VIDEO_VP9 = "video/x-vnd.on2.vp9"
    const val VIDEO_AV1 = "video/av01"
    const val AUDIO_AAC = "audio/mp4a-latm"
    const val AUDIO_MPEG = "audio/mpeg"
    const val AUDIO_MPEG_L2 = "audio/mpeg-L2"
    const val AUDIO_AC3 = "audio/ac3"
    const val AUDIO_E_AC3 = "audio/eac3"
    const val AUDIO_RAW = "audio/raw"
}

/** Description d'une piste (seuls les champs lus par l'appli). */
class Format private constructor(b: Builder) {
    @JvmField val sampleMimeType: String? = b.sampleMimeType
    @JvmField val channelCount: Int = b.channelCount
    @JvmField val sampleRate: Int = b.sampleRate
    @JvmField val pcmEncoding: Int = b.pcmEncoding
    /** Ni taille d'entrée connue, ni chiffrement : rien ici ne les fixe. */
    @JvmField val maxInputSize: Int = NO_VALUE
    @JvmField val cryptoType: Int = C.CRYPTO_TYPE_NONE

    class Builder {
        internal var sampleMimeType: String? = null
        internal var channelCount = NO_VALUE
        internal var sampleRate = NO_VALUE
        internal var pcmEncoding = NO_VALUE
        fun setSampleMimeType(v: String?) = apply { sampleMimeType = v }
        fun setChannelCount(v: Int) = apply { channelCount = v }
        fun setSampleRate(v: Int) = apply { sampleRate = v }
        fun setPcmEncoding(v: Int) = apply { pcmEncoding = v }
        fun build() = Format(this)
    }

    companion object { const val NO_VALUE = -1 }
}

/** Élément à lire : son adresse. */
class MediaItem private constructor(val uri: Uri) {
    companion object {
        @JvmStatic fun fromUri(uri: String) = MediaItem(Uri.parse(uri))
    }
}

/** Erreur de lecture, avec son code. */
open class PlaybackException(message: String?, cause: Throwable?, @JvmField val errorCode: Int) : Exception(message, cause) {
    /**
     * Codes missing from this when, such as 2003, give ERROR_CODE_UNSPECIFIED in this stub,
     * whereas Media3 gives each of its defined codes its own name.
     */
    val errorCodeName: String get() = when (errorCode) {
        ERROR_CODE_FAILED_RUNTIME_CHECK -> "ERROR_CODE_FAILED_RUNTIME_CHECK"
        ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
        ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
        ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
        ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
        ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
        else -> "ERROR_CODE_UNSPECIFIED"
    }

    companion object {
        const val ERROR_CODE_UNSPECIFIED = 1000
        const val ERROR_CODE_FAILED_RUNTIME_CHECK = 1004
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED = 2007
    }
}

/** Taille de l'image décodée. */
class VideoSize(@JvmField val width: Int, @JvmField val height: Int)

/** États et écouteur d'un lecteur. */
interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onRenderedFirstFrame() {}
        fun onPlayerError(error: PlaybackException) {}
        fun onVideoSizeChanged(videoSize: VideoSize) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
