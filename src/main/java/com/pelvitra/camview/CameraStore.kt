package com.pelvitra.camview

import android.content.Context

/** Liste des caméras, gardée sur l'appareil. */
object CameraStore {
    fun load(ctx: Context): List<Camera> = TODO()
    fun update(ctx: Context, f: (MutableList<Camera>) -> Unit) { TODO() }
    fun remove(ctx: Context, id: String) { TODO() }
    /** Caméras en pause (au-delà de la limite du mode Gratuit). */
    fun paused(ctx: Context): Int = TODO()
}
