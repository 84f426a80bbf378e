package com.pelvitra.camview

/** État partagé de l'écran TV. */
object TvState {
    @Volatile var onScreen = false
    @Volatile var alertMute: ((Boolean) -> Unit)? = null
}
