package com.pelvitra.camview.tv

import androidx.media3.common.Player

/** Repli : masque le message « chargement lent » une fois le flux revenu en lecture. */
internal class HideSlowLaterTask(private val gen: Int, private val player: TvPlayer) : Runnable {
    override fun run() {
        // A task from an older generation, a released player or a stream with no first frame does
        // nothing and stops.
        if (gen != player.gen || player.released || !player.firstFrame) return
        val ready = player.exo?.playbackState == Player.STATE_READY
        // The message stays until the player reports STATE_READY, checked again every 2 s.
        if (ready) player.showStatus(null) else player.main.postDelayed(this, 2_000)
    }
}
