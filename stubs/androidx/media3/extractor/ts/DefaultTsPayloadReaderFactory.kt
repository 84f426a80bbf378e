// Stand-in for androidx.media3.extractor.ts (no registry serves it): the members GraviCam calls.
package androidx.media3.extractor.ts

object DefaultTsPayloadReaderFactory {
    const val FLAG_ALLOW_NON_IDR_KEYFRAMES = 1
    const val FLAG_IGNORE_AAC_STREAM = 1 shl 1
    const val FLAG_IGNORE_H264_STREAM = 1 shl 2
    const val FLAG_DETECT_ACCESS_UNITS = 1 shl 3
}
