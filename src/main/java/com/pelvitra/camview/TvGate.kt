package com.pelvitra.camview

import android.content.Context

/** La TV ne s'ouvre qu'avec une vraie caméra enregistrée. */
object TvGate {
    fun ok(ctx: Context): Boolean = TODO()
}
