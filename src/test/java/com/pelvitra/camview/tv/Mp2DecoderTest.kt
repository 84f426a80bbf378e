package com.pelvitra.camview.tv

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.SimpleDecoderOutputBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteOrder
import kotlin.math.abs

/** Son MP2 d'une chaîne, décodé par GraviCam quand la box n'a pas de décodeur MP2. */
@RunWith(RobolectricTestRunner::class)
class Mp2DecoderTest {
    /** 5 trames MP2 (MPEG-1 Layer II, 128 kbit/s, 44,1 kHz, stéréo) : un La 440 Hz à mi-volume. */
    private val mp2 = javaClass.getResourceAsStream("/tv/tone44.mp2")!!.readBytes()

    private fun decoder(channels: Int) = Mp2MediaDecoder(
        Format.Builder().setSampleMimeType(MimeTypes.AUDIO_MPEG_L2).setChannelCount(channels).build())

    private fun decode(d: Mp2MediaDecoder, bytes: ByteArray, timeUs: Long = 0): SimpleDecoderOutputBuffer? {
        val inp = d.dequeueInputBuffer()!!
        inp.ensureSpaceForWrite(bytes.size)
        inp.data!!.put(bytes)
        inp.flip()
        inp.timeUs = timeUs
        d.queueInputBuffer(inp)
        return d.dequeueOutputBuffer()
    }

    @Test fun mp2FramesPlayAsPcm() {
        val d = decoder(2)
        val out = decode(d, mp2, 40_000)!!
        assertEquals(44100, d.sampleRate)
        assertEquals(40_000L, out.timeUs)
        assertEquals(5 * 1152 * 2 * 2, out.data!!.limit())
        val pcm = ShortArray(5 * 1152 * 2).also { out.data!!.order(ByteOrder.nativeOrder()).asShortBuffer().get(it) }
        // Voie gauche après la première trame (le temps que le décodeur démarre) : un La 440 Hz,
        // crête vers la moitié de la pleine échelle.
        val left = pcm.filterIndexed { i, _ -> i % 2 == 0 }.drop(1152)
        val crossings = left.zipWithNext().count { (a, b) -> a < 0 && b >= 0 || a >= 0 && b < 0 }
        val hz = crossings / 2.0 / (left.size / 44100.0)
        assertTrue("$hz Hz", hz in 420.0..460.0)
        assertTrue(left.maxOf { abs(it.toInt()) } in 12_000..20_000)
        out.release()
    }

    @Test fun monoOutputDamagedAndForeignInput() {
        // Sortie mono : les deux voies mêlées, une trame incomplète en fin d'entrée laissée de côté.
        val mono = decoder(1)
        val out = decode(mono, byteArrayOf(1, 2, 3) + mp2.copyOf(mp2.size - 100))!!
        assertEquals(4 * 1152 * 2, out.data!!.limit())
        out.release()
        // Des octets qui ne sont pas du MP2 ne donnent aucun son.
        assertNull(decode(mono, ByteArray(1000) { (it * 7).toByte() }))
        // Une trame coupée avant sa fin non plus.
        assertNull(decode(decoder(2), mp2.copyOf(300)))
    }

    @Test fun mp2SoundIsTakenByGraviCamOnlyForMp2() {
        val r = Mp2AudioRenderer(RuntimeEnvironment.getApplication(), null, null)
        fun fmt(mime: String, ch: Int) = Format.Builder().setSampleMimeType(mime).setChannelCount(ch).setSampleRate(48000).build()
        assertEquals(C.FORMAT_HANDLED, r.supportsFormat(fmt(MimeTypes.AUDIO_MPEG_L2, 2)))
        assertEquals(C.FORMAT_HANDLED, r.supportsFormat(fmt(MimeTypes.AUDIO_MPEG_L2, 6)))
        assertEquals(C.FORMAT_UNSUPPORTED_TYPE, r.supportsFormat(fmt(MimeTypes.AUDIO_AAC, 2)))
    }
}
