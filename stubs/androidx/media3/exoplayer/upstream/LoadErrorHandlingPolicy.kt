// Stand-in for androidx.media3.exoplayer.upstream (no registry serves it): the members GraviCam calls.
package androidx.media3.exoplayer.upstream

import androidx.media3.common.C
import androidx.media3.datasource.DataSourceException
import java.io.FileNotFoundException
import java.io.IOException

/** Décide si, et après combien de temps, un chargement en erreur est repris. */
interface LoadErrorHandlingPolicy {
    /** L'erreur et le nombre d'erreurs de suite pour ce chargement (1 = la première). */
    class LoadErrorInfo(@JvmField val exception: IOException, @JvmField val errorCount: Int)
    /** Délai avant le nouvel essai, ou C.TIME_UNSET pour ne pas reprendre. */
    fun getRetryDelayMsFor(loadErrorInfo: LoadErrorInfo): Long
    fun getMinimumLoadableRetryCount(dataType: Int): Int
}

/** Règle de Media3 : pas de reprise sur un fichier absent ; sinon 1 s de plus par erreur, 5 s au plus. */
open class DefaultLoadErrorHandlingPolicy @JvmOverloads constructor(
    private val minimumLoadableRetryCount: Int = -1,
) : LoadErrorHandlingPolicy {
    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val e = loadErrorInfo.exception
        if (e is FileNotFoundException || e is DataSourceException && e.cause is FileNotFoundException) return C.TIME_UNSET
        return minOf((loadErrorInfo.errorCount - 1) * 1000L, 5000L)
    }

    override fun getMinimumLoadableRetryCount(dataType: Int) =
        if (minimumLoadableRetryCount == -1) 3 else minimumLoadableRetryCount
}
