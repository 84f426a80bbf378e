/*
 * Ticks the player, then reposts itself each second, stopping once released or the generation
 * changes.
 */
package com.pelvitra.camview.tv

internal class TickTask(private val gen: Int, private val player: TvPlayer) : Runnable {
    override fun run() {
        if (gen != player.gen || player.released) return
        player.tick(gen)
        player.main.postDelayed(this, 1_000)
    }
}
