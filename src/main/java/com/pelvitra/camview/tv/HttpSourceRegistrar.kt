/*
 * Adds each HTTP source to both the open and per-attempt player lists inside one openHttp-locked
 * block.
 */
package com.pelvitra.camview.tv

internal class HttpSourceRegistrar(private val player: TvPlayer) : (RawHttpDataSource) -> Unit {
    override fun invoke(source: RawHttpDataSource) {
        synchronized(player.openHttp) {
            player.openHttp.add(source)
            player.attemptSources.add(source)
        }
    }
}
