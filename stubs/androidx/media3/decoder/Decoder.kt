// Stand-in for androidx.media3.decoder (no registry serves it): the members GraviCam calls.
package androidx.media3.decoder

import androidx.media3.common.C
import java.nio.ByteBuffer
import java.nio.ByteOrder

interface CryptoConfig

open class DecoderException : Exception {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable?) : super(message, cause)
}

/** Tampon avec ses drapeaux. */
abstract class Buffer {
    private var flags = 0
    open fun clear() { flags = 0 }
    fun addFlag(flag: Int) { flags = flags or flag }
    val isEndOfStream: Boolean get() = flags and C.BUFFER_FLAG_END_OF_STREAM != 0
}

/** Entrée d'un décodeur : les octets compressés [data] et leur instant [timeUs]. */
open class DecoderInputBuffer(private val bufferReplacementMode: Int) : Buffer() {
    @JvmField var data: ByteBuffer? = null
    @JvmField var timeUs = 0L

    /** Garantit la place pour [length] octets de plus, en agrandissant (et recopiant) [data]. */
    fun ensureSpaceForWrite(length: Int) {
        val cur = data
        if (cur == null) { data = alloc(length); return }
        val need = cur.position() + length
        if (cur.capacity() >= need) return
        // When the buffer cannot grow, this stub fails with a plain IllegalStateException; Media3
        // throws InsufficientCapacityException, a subclass of it.
        check(bufferReplacementMode != BUFFER_REPLACEMENT_MODE_DISABLED) { "tampon trop petit : ${cur.capacity()} < $need" }
        val grown = alloc(need).order(cur.order())
        cur.flip(); grown.put(cur)
        data = grown
    }

    private fun alloc(n: Int) =
        if (bufferReplacementMode == BUFFER_REPLACEMENT_MODE_DIRECT) ByteBuffer.allocateDirect(n) else ByteBuffer.allocate(n)

    fun flip() { data?.flip() }
    override fun clear() { super.clear(); data?.clear(); timeUs = 0 }

    companion object {
        const val BUFFER_REPLACEMENT_MODE_DISABLED = 0
        const val BUFFER_REPLACEMENT_MODE_NORMAL = 1
        const val BUFFER_REPLACEMENT_MODE_DIRECT = 2
    }
}

abstract class DecoderOutputBuffer : Buffer() {
    fun interface Owner<S : DecoderOutputBuffer> { fun releaseOutputBuffer(outputBuffer: S) }
    @JvmField var timeUs = 0L
    @JvmField var shouldBeSkipped = false
    override fun clear() { super.clear(); timeUs = 0; shouldBeSkipped = false }
    /** Rend le tampon à son décodeur. */
    abstract fun release()
}

/** Sortie d'un décodeur simple : un ByteBuffer [data] (PCM). */
class SimpleDecoderOutputBuffer(private val owner: DecoderOutputBuffer.Owner<SimpleDecoderOutputBuffer>) : DecoderOutputBuffer() {
    @JvmField var data: ByteBuffer? = null

    /** Prépare [data] pour [size] octets à l'instant [timeUs] ; le renvoie. */
    fun init(timeUs: Long, size: Int): ByteBuffer {
        this.timeUs = timeUs
        var d = data
        if (d == null || d.capacity() < size) d = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
        d!!.position(0); d.limit(size)
        data = d
        return d
    }

    override fun clear() { super.clear(); data?.clear() }
    override fun release() = owner.releaseOutputBuffer(this)
}

interface Decoder<I, O, E : DecoderException> {
    fun getName(): String
    fun dequeueInputBuffer(): I?
    fun queueInputBuffer(inputBuffer: I)
    fun dequeueOutputBuffer(): O?
    fun flush()
    fun release()
}

/**
 * Décodeur à tampons : chaque entrée mise en file est décodée (ici aussitôt, sur le fil de
 * l'appelant) dès qu'un tampon de sortie est libre ; les sorties attendent dequeueOutputBuffer.
 */
abstract class SimpleDecoder<I : DecoderInputBuffer, O : DecoderOutputBuffer, E : DecoderException>(
    inputBuffers: Array<I?>,
    outputBuffers: Array<O?>,
) : Decoder<I, O, E> {
    private val lock = Any()
    private val freeIn = ArrayDeque<I>()
    private val freeOut = ArrayDeque<O>()
    private val queuedIn = ArrayDeque<I>()
    private val queuedOut = ArrayDeque<O>()
    private var dequeuedIn: I? = null
    private var resetNext = false
    private var error: E? = null
    private var released = false

    init {
        for (i in inputBuffers.indices) createInputBuffer().also { inputBuffers[i] = it; freeIn.add(it) }
        for (i in outputBuffers.indices) createOutputBuffer().also { outputBuffers[i] = it; freeOut.add(it) }
    }

    protected abstract fun createInputBuffer(): I
    protected abstract fun createOutputBuffer(): O
    protected abstract fun createUnexpectedDecodeException(error: Throwable): E
    protected abstract fun decode(inputBuffer: I, outputBuffer: O, reset: Boolean): E?

    /** Taille initiale des tampons d'entrée. */
    protected fun setInitialInputBufferSize(size: Int) = synchronized(lock) {
        for (b in freeIn) b.ensureSpaceForWrite(size)
    }

    private fun maybeThrow() { error?.let { throw it } }

    override fun dequeueInputBuffer(): I? = synchronized(lock) {
        maybeThrow()
        check(dequeuedIn == null) { "tampon d'entrée déjà pris" }
        freeIn.removeLastOrNull().also { dequeuedIn = it }
    }

    override fun queueInputBuffer(inputBuffer: I) = synchronized(lock) {
        maybeThrow()
        require(inputBuffer === dequeuedIn) { "tampon d'entrée inconnu" }
        dequeuedIn = null
        queuedIn.addLast(inputBuffer)
        process()
    }

    override fun dequeueOutputBuffer(): O? = synchronized(lock) {
        maybeThrow()
        queuedOut.removeFirstOrNull()
    }

    protected open fun releaseOutputBuffer(outputBuffer: O) = synchronized(lock) {
        outputBuffer.clear()
        freeOut.addLast(outputBuffer)
        process()
    }

    /** Décode les entrées en attente tant qu'il y a des sorties libres. */
    private fun process() {
        while (!released && error == null && queuedIn.isNotEmpty() && freeOut.isNotEmpty()) {
            val inp = queuedIn.removeFirst()
            val out = freeOut.removeLast()
            val reset = resetNext; resetNext = false
            if (inp.isEndOfStream) out.addFlag(C.BUFFER_FLAG_END_OF_STREAM)
            else {
                out.timeUs = inp.timeUs
                // Here decode runs while the calling method holds lock. A slow decode therefore
                // blocks dequeue and release calls from other threads, unlike Media3, which
                // decodes on its own thread outside the lock.
                error = try { decode(inp, out, reset) } catch (e: RuntimeException) {
                    createUnexpectedDecodeException(e)
                } catch (e: OutOfMemoryError) { createUnexpectedDecodeException(e) }
            }
            inp.clear(); freeIn.addLast(inp)
            if (error != null || out.shouldBeSkipped) { out.clear(); freeOut.addLast(out) } else queuedOut.addLast(out)
        }
    }

    override fun flush() = synchronized(lock) {
        resetNext = true
        dequeuedIn?.let { it.clear(); freeIn.addLast(it) }; dequeuedIn = null
        while (queuedIn.isNotEmpty()) queuedIn.removeFirst().also { it.clear(); freeIn.addLast(it) }
        while (queuedOut.isNotEmpty()) queuedOut.removeFirst().also { it.clear(); freeOut.addLast(it) }
    }

    override fun release() = synchronized(lock) {
        released = true
        queuedIn.clear(); queuedOut.clear()
    }
}
