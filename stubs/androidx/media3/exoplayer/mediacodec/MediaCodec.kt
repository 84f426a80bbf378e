// Stand-in for androidx.media3.exoplayer.mediacodec (no registry serves it): the members GraviCam calls.
package androidx.media3.exoplayer.mediacodec

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import androidx.media3.common.Format
import java.io.IOException

/** Un décodeur de l'appareil pour un type. */
class MediaCodecInfo(
    @JvmField val name: String,
    @JvmField val hardwareAccelerated: Boolean,
    @JvmField val softwareOnly: Boolean,
)

object MediaCodecUtil {
    /** Les décodeurs de android.media.MediaCodecList qui prennent [mimeType]. */
    @JvmStatic fun getDecoderInfos(mimeType: String, secure: Boolean, tunneling: Boolean): List<MediaCodecInfo> =
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { ci ->
            !ci.isEncoder && ci.supportedTypes.any { it.equals(mimeType, true) } &&
                (!secure && !tunneling || ci.getCapabilitiesForType(mimeType).let { c ->
                    (!secure || c.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) &&
                        (!tunneling || c.isFeatureSupported(android.media.MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback))
                })
        }.map { ci ->
            val q = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            // Below API 29 both flags stay false here, while Media3 infers them from the codec
            // name.
            MediaCodecInfo(ci.name, q && ci.isHardwareAccelerated, q && ci.isSoftwareOnly)
        }
}

/** Un décodeur MediaCodec ouvert. */
interface MediaCodecAdapter {
    /**
     * Only release() is declared in this stub, whereas Media3's MediaCodecAdapter also queues and
     * dequeues buffers and sets the output surface.
     */
    fun release()

    /** Ce qu'il faut pour ouvrir un décodeur. */
    class Configuration(
        @JvmField val codecInfo: MediaCodecInfo,
        @JvmField val mediaFormat: MediaFormat,
        @JvmField val format: Format,
        @JvmField val surface: Surface?,
        @JvmField val crypto: MediaCrypto?,
        @JvmField val flags: Int = 0,
    )

    fun interface Factory {
        @Throws(IOException::class) fun createAdapter(configuration: Configuration): MediaCodecAdapter

        companion object {
            /** Ouvre le décodeur nommé, le configure et le démarre. */
            @JvmStatic fun getDefault(context: Context): Factory = Factory { c ->
                val codec = MediaCodec.createByCodecName(c.codecInfo.name)
                try {
                    codec.configure(c.mediaFormat, c.surface, c.crypto, c.flags)
                    codec.start()
                } catch (e: RuntimeException) { codec.release(); throw e }
                object : MediaCodecAdapter { override fun release() = codec.release() }
            }
        }
    }
}
