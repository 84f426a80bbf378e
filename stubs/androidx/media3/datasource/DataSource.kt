// Stand-in for androidx.media3.datasource (no registry serves it): the members GraviCam calls.
package androidx.media3.datasource

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

/** Ce qu'on lit : adresse, position, longueur (C.LENGTH_UNSET = jusqu'au bout), en-têtes HTTP. */
class DataSpec @JvmOverloads constructor(
    @JvmField val uri: Uri,
    @JvmField val position: Long = 0,
    @JvmField val length: Long = C.LENGTH_UNSET,
    @JvmField val httpRequestHeaders: Map<String, String> = emptyMap(),
)

/** Reçoit les étapes d'un transfert. */
interface TransferListener {
    fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)
    fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)
    fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int)
    fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)
}

interface DataSource {
    fun interface Factory { fun createDataSource(): DataSource }
    fun addTransferListener(transferListener: TransferListener)
    /** Ouvre ; renvoie la longueur lisible, ou C.LENGTH_UNSET. */
    @Throws(IOException::class) fun open(dataSpec: DataSpec): Long
    /** Lit ; renvoie le nombre d'octets lus, ou C.RESULT_END_OF_INPUT. */
    @Throws(IOException::class) fun read(buffer: ByteArray, offset: Int, length: Int): Int
    fun getUri(): Uri?
    fun getResponseHeaders(): Map<String, List<String>> = emptyMap()
    @Throws(IOException::class) fun close()
}

/** Source qui prévient ses écouteurs à chaque étape du transfert. */
abstract class BaseDataSource(private val isNetwork: Boolean) : DataSource {
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<TransferListener>()
    private var dataSpec: DataSpec? = null

    final override fun addTransferListener(transferListener: TransferListener) {
        listeners.addIfAbsent(transferListener)
    }

    protected fun transferInitializing(dataSpec: DataSpec) {
        for (l in listeners) l.onTransferInitializing(this, dataSpec, isNetwork)
    }

    protected fun transferStarted(dataSpec: DataSpec) {
        this.dataSpec = dataSpec
        for (l in listeners) l.onTransferStart(this, dataSpec, isNetwork)
    }

    protected fun bytesTransferred(bytesTransferred: Int) {
        val d = dataSpec ?: return
        for (l in listeners) l.onBytesTransferred(this, d, isNetwork, bytesTransferred)
    }

    protected fun transferEnded() {
        val d = dataSpec ?: return
        for (l in listeners) l.onTransferEnd(this, d, isNetwork)
        dataSpec = null
    }
}

/** Erreur d'une source, avec son code PlaybackException. */
open class DataSourceException(message: String?, cause: Throwable?, @JvmField val reason: Int) : IOException(message, cause)

interface HttpDataSource : DataSource {
    open class HttpDataSourceException(
        message: String?, cause: IOException?, @JvmField val dataSpec: DataSpec, errorCode: Int, @JvmField val type: Int,
    ) : DataSourceException(message, cause, errorCode) {
        companion object {
            const val TYPE_OPEN = 1
            const val TYPE_READ = 2

            /** Code selon la cause : délai dépassé, interruption, HTTP en clair refusé, sinon connexion. */
            @JvmStatic fun createForIOException(cause: IOException, dataSpec: DataSpec, type: Int): HttpDataSourceException {
                val msg = cause.message
                val code = when {
                    cause is SocketTimeoutException -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    cause is InterruptedIOException -> PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK
                    msg != null && Regex("cleartext.*not permitted.*").matches(msg.lowercase()) ->
                        PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED
                    else -> PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                }
                // A cleartext refusal comes back here as a plain HttpDataSourceException with that
                // code; Media3 returns its CleartextNotPermittedException subclass instead.
                return HttpDataSourceException(msg, cause, dataSpec, code, type)
            }
        }
    }

    /** Réponse HTTP hors 2xx. */
    class InvalidResponseCodeException(
        @JvmField val responseCode: Int,
        @JvmField val responseMessage: String?,
        cause: IOException?,
        @JvmField val headerFields: Map<String, List<String>>,
        dataSpec: DataSpec,
        @JvmField val responseBody: ByteArray,
    ) : HttpDataSourceException("Response code: $responseCode", cause, dataSpec,
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, TYPE_OPEN)
}
