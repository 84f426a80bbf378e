package com.pelvitra.camview.tv

import java.io.InputStream
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.Header
import javazoom.jl.decoder.SampleBuffer

/**
 * Décodage des trames MPEG-1 Layer II par JLayer. Les en-têtes MPEG-2/2.5 sont reconnus (taille
 * de trame), mais le Layer II de JLayer ne lit que des trames MPEG-1 : les leurs ne se décodent pas.
 * Le décodeur Layer II de JLayer reste lié au premier Bitstream qu'il a lu : un seul Bitstream
 * est donc gardé, alimenté trame par trame, avec le Decoder (et son filtre de synthèse), tant
 * que la fréquence et le nombre de voies ne changent pas.
 */
class Mp2Core {
    var sampleRate = 0
        private set
    var lastError = ""
        private set

    /** Octets de la trame en cours, lus par le Bitstream ; fin de flux une fois la trame lue. */
    private class Feed : InputStream() {
        var b = ByteArray(0); var pos = 0; var end = 0
        override fun read(): Int = if (pos < end) b[pos++].toInt() and 0xFF else -1
        override fun read(o: ByteArray, off: Int, len: Int): Int {
            if (pos >= end) return -1
            val n = minOf(len, end - pos)
            System.arraycopy(b, pos, o, off, n); pos += n
            return n
        }
    }

    private val feed = Feed()
    private var bs: Bitstream? = null
    private var dec: Decoder? = null
    private var decKey = 0
    private var decCh = 0

    /**
     * Taille de la trame dont l'en-tête est en [off] (en-tête compris), 0 s'il n'y a pas là
     * d'en-tête Layer II valide. Ex. : MPEG-1, 192 kbit/s, 48 kHz → 144 × 192000 / 48000 = 576.
     */
    fun frameSize(b: ByteArray, off: Int, len: Int): Int {
        if (off < 0 || off + 4 > len) return 0
        val h0 = b[off].toInt() and 0xFF; val h1 = b[off + 1].toInt() and 0xFF; val h2 = b[off + 2].toInt() and 0xFF
        if (h0 != 0xFF || h1 and 0xE0 != 0xE0) return 0
        // Version : 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5 ; couche : 2 = Layer II.
        val v = when ((h1 shr 3) and 3) { 3 -> Header.MPEG1; 2 -> Header.MPEG2_LSF; 0 -> Header.MPEG25_LSF; else -> return 0 }
        if ((h1 shr 1) and 3 != 2) return 0
        val bri = h2 shr 4
        val sfi = (h2 shr 2) and 3
        if (bri == 0 || bri == 15 || sfi == 3) return 0
        val br = Header.bitrates[v][1][bri]
        val sr = Header.frequencies[v][sfi]
        return 144 * br / sr + ((h2 shr 1) and 1)
    }

    /**
     * Décode la trame en [off] et écrit son PCM 16 bits entrelacé sur [outCh] voies (1 ou 2)
     * dans [pcm] à partir de [outOff] ; renvoie le nombre d'échantillons par voie (1152), ou 0
     * en cas d'erreur ([lastError] dit laquelle).
     */
    fun decode(b: ByteArray, off: Int, len: Int, pcm: ShortArray, outOff: Int, outCh: Int): Int {
        val size = frameSize(b, off, len)
        if (size <= 0) { lastError = "pas d'en-tête MP2"; return 0 }
        if (off + size > len) { lastError = "trame incomplète ($size octets, ${len - off} reçus)"; return 0 }
        return try {
            // Un changement de version, de fréquence ou de voies (lus dans l'en-tête) demande un
            // décodeur neuf ; mode 3 = une seule voie.
            val ch = if ((b[off + 3].toInt() shr 6) and 3 == 3) 1 else 2
            val key = (b[off + 1].toInt() and 0x18) shl 8 or (b[off + 2].toInt() and 0x0C)
            if (dec == null || decKey != key || decCh != ch) {
                dec = Decoder(); bs = null; decKey = key; decCh = ch
            }
            feed.b = b; feed.pos = off; feed.end = off + size
            val bs = bs ?: Bitstream(feed).also { bs = it }
            val h = bs.readFrame() ?: run { lastError = "trame illisible"; return 0 }
            val out = dec!!.decodeFrame(h, bs) as SampleBuffer
            bs.closeFrame()
            val src = out.buffer
            val n = out.bufferLength / ch
            if (outOff + n * outCh > pcm.size) { lastError = "tampon PCM trop petit"; return 0 }
            var o = outOff
            for (i in 0 until n) {
                when {
                    outCh == ch -> for (c in 0 until ch) pcm[o + c] = src[i * ch + c]
                    // Stéréo → mono : moyenne des deux voies ; mono → stéréo : la voie recopiée.
                    outCh == 1 -> pcm[o] = ((src[2 * i] + src[2 * i + 1]) / 2).toShort()
                    else -> { pcm[o] = src[i]; pcm[o + 1] = src[i] }
                }
                o += outCh
            }
            sampleRate = h.frequency()
            n
        } catch (e: Exception) {
            // Trame abîmée : le décodeur repart de zéro à la suivante.
            lastError = e.message ?: e.javaClass.simpleName
            dec = null
            0
        }
    }

    /** Oublie l'état du décodage (après un saut ou un vidage). */
    fun reset() {
        dec = null; bs = null; decKey = 0; decCh = 0
        lastError = ""
    }
}
