/*
 * Each call has the stored factory create a new adapter from the captured configuration, so
 * creation waits.
 */
package com.pelvitra.camview.tv

import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter

internal class CodecAdapterCreator(
    private val base: MediaCodecAdapter.Factory,
    private val cfg: MediaCodecAdapter.Configuration
) : () -> MediaCodecAdapter {
    override fun invoke(): MediaCodecAdapter = base.createAdapter(cfg)
}
