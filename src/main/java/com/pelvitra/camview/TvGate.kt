package com.pelvitra.camview

import android.content.Context

/** La TV ne s'ouvre qu'avec une vraie caméra enregistrée (hors démonstration). */
object TvGate {
    fun ok(ctx: Context): Boolean = CameraStore.load(ctx).any { !DemoCam.isDemo(it) }
}
