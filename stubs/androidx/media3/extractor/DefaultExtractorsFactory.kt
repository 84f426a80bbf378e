// Stand-in for androidx.media3.extractor (no registry serves it): the members GraviCam calls.
package androidx.media3.extractor

/** Réglages des extracteurs (conteneurs) ; ici, les drapeaux du MPEG-TS. */
class DefaultExtractorsFactory {
    private var tsExtractorFlags = 0
    fun setTsExtractorFlags(flags: Int) = apply { tsExtractorFlags = flags }
}
