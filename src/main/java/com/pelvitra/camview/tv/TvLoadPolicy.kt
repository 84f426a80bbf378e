package com.pelvitra.camview.tv

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/** Politique de reprise pour MediaSource : au moins 2 essais, attente plafonnée à 1 s,
 *  et aucune reprise sur une erreur HTTP 4xx/5xx. */
internal class TvLoadPolicy : DefaultLoadErrorHandlingPolicy(2) {
    /**
     * The constructor argument 2 sets the minimum retry count for loadables.
     */
    override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        // Erreur HTTP 4xx/5xx : pas de nouvel essai.
        val code = (info.exception as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        if (code != null && code in 400..599) return C.TIME_UNSET  // ← signifie DONT_RETRY
        // Autres erreurs : délai par défaut plafonné à 1 s.
        return minOf(super.getRetryDelayMsFor(info), 1000L)
    }
}
