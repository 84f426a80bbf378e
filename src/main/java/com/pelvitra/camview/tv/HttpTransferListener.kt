/*
 * Every transferred chunk adds to the player's total and per-attempt byte counters; the other
 * transfer callbacks do nothing.
 */
package com.pelvitra.camview.tv

import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/** Compte octets + latence. Le compteur par tentative détecte le premier octet reçu pour le TTFB. */
internal class HttpTransferListener(private val player: TvPlayer) : TransferListener {
    override fun onTransferStart(s: DataSource, d: DataSpec, isNetwork: Boolean) {}
    override fun onTransferEnd(s: DataSource, d: DataSpec, isNetwork: Boolean) {}
    override fun onTransferInitializing(s: DataSource, d: DataSpec, isNetwork: Boolean) {}
    override fun onBytesTransferred(s: DataSource, d: DataSpec, isNetwork: Boolean, bytesRead: Int) {
        player.bytes.addAndGet(bytesRead.toLong())
        // The sum equals this chunk only if the counter was zero before, so the first nonzero
        // chunk stamps firstByteAt: 0+512=512 stamps, 512+256 doesn't.
        if (player.attemptBytes.addAndGet(bytesRead.toLong()) == bytesRead.toLong() && bytesRead > 0)
            player.firstByteAt = SystemClock.elapsedRealtime()
    }
}
