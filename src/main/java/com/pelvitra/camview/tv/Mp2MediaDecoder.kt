/*
 * Decodes MP2 audio from Media3 input buffers into interleaved 16-bit PCM, with Mp2Core doing
 * frame parsing and decoding. Each decode call copies the input bytes into a reused scratch array,
 * scans it for frame headers, and decodes every complete frame it finds, appending the samples to
 * a growing PCM array. It then copies that PCM into the output buffer in native byte order. The
 * renderer reads outCh and sampleRate to describe the output.
 */
package com.pelvitra.camview.tv

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.DecoderException
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.SimpleDecoder
import androidx.media3.decoder.SimpleDecoderOutputBuffer
import com.pelvitra.camview.Diag
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Décodeur simple : input « samples » brut (format audio/mpeg-L2 demuxé par
 * Media3), output PCM 16-bit entrelacé. Un input peut contenir plusieurs trames
 * MP2 consécutives — la boucle suit les tailles de trames renvoyées par le core.
 */
@OptIn(UnstableApi::class)
class Mp2MediaDecoder(format: Format) : SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException>(
    arrayOfNulls<DecoderInputBuffer>(16),
    arrayOfNulls<SimpleDecoderOutputBuffer>(16),
) {
    private val core = Mp2Core()
    /**
     * Channel counts outside 1..2 fall back to stereo, so a 6-channel format decodes to 2.
     */
    val outCh: Int = if (format.channelCount in 1..2) format.channelCount else 2
    private val formatRate: Int = if (format.sampleRate > 0) format.sampleRate else 48000
    /**
     * Both scratch arrays are reused across calls and only ever grow.
     */
    private var inBytes = ByteArray(4096)
    private var pcm = ShortArray(1152 * 8)
    /**
     * Limits failure logging to the first five skipped frames of this decoder.
     */
    private var errors = 0

    init {
        setInitialInputBufferSize(if (format.maxInputSize > 0) format.maxInputSize else 4096)
    }

    /** Fréquence lue par le core, sinon celle du format. */
    val sampleRate: Int get() = if (core.sampleRate > 0) core.sampleRate else formatRate

    override fun getName() = "GraviCam.mp2"

    override fun createInputBuffer() = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL)

    override fun createOutputBuffer() = SimpleDecoderOutputBuffer { releaseOutputBuffer(it) }

    override fun createUnexpectedDecodeException(error: Throwable) = DecoderException("MP2 : erreur inattendue", error)

    override fun decode(
        inputBuffer: DecoderInputBuffer,
        outputBuffer: SimpleDecoderOutputBuffer,
        reset: Boolean,
    ): DecoderException? {
        if (reset) core.reset()
        val src: ByteBuffer = inputBuffer.data ?: run {
            outputBuffer.shouldBeSkipped = true
            return null
        }
        val len = src.limit() - src.position()
        if (inBytes.size < len) inBytes = ByteArray(len)
        src.get(inBytes, 0, len)

        var frames = 0
        var off = 0
        // A frame header needs at least 4 bytes.
        while (off + 4 <= len) {
            val flen = core.frameSize(inBytes, off, len)
            if (flen <= 0) {
                // Resynchronises byte by byte after garbage, so a corrupt prefix costs only the
                // skipped bytes.
                off++ // pas d'en-tête de trame ici : on avance d'un octet
                continue
            }
            if (off + flen > len) break // trame incomplète : on arrête
            // This assumes one frame yields at most 1152 samples per channel. With frames=1152 and
            // outCh=2, it needs 4608 shorts, and the array doubles when it is too small.
            val needed = (frames + 1152) * outCh
            if (pcm.size < needed) pcm = pcm.copyOf(needed * 2)
            val ns = core.decode(inBytes, off, len, pcm, frames * outCh, outCh)
            if (ns > 0) {
                frames += ns
            } else if (errors++ < 5) {
                Diag.log("TV : trame MP2 ignorée (${core.lastError})")
            }
            // The offset advances even when decoding fails, so one bad frame cannot stall the
            // loop.
            off += flen
        }

        if (frames == 0) {
            outputBuffer.shouldBeSkipped = true
            return null
        }
        // 2 bytes per sample, so 1152 stereo frames give 4608 bytes.
        val bytes = frames * outCh * 2
        val outBuf = outputBuffer.init(inputBuffer.timeUs, bytes)
        outBuf.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, 0, frames * outCh)
        outBuf.position(0)
        outBuf.limit(bytes)
        return null
    }
}
