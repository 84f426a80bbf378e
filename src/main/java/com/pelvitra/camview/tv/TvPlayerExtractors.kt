package com.pelvitra.camview.tv

import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory

/** Extractors : en MPEG-TS, accepte les images-clés non IDR et détecte les unités d'accès. */
internal object TvPlayerExtractors : () -> DefaultExtractorsFactory {
    /**
     * Each call builds a new factory; both TS flags are combined with a bitwise or, so neither
     * replaces the other.
     */
    override fun invoke(): DefaultExtractorsFactory =
        DefaultExtractorsFactory()
            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
}
