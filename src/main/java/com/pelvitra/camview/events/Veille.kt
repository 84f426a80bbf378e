package com.pelvitra.camview.events

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

/** Veille : une caméra par-dessus les autres applis. */
object Veille {
    val listeners = CopyOnWriteArrayList<() -> Unit>()
    fun overTv(ctx: Context): Boolean = TODO()
}
