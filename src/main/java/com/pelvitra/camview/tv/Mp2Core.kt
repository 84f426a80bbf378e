package com.pelvitra.camview.tv

/** Décodage des trames MPEG-1 Layer II. */
class Mp2Core {
    var sampleRate = 0
        private set
    var lastError = ""
        private set
    fun frameSize(b: ByteArray, off: Int, len: Int): Int = TODO()
    fun decode(b: ByteArray, off: Int, len: Int, pcm: ShortArray, outOff: Int, outCh: Int): Int = TODO()
    fun reset() { TODO() }
}
