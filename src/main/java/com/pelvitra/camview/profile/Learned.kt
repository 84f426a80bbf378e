package com.pelvitra.camview.profile

/** Fiche apprise de la box. */
object Learned {
    fun label(): String = TODO()
    fun sdrWanted(): Boolean = TODO()
}
