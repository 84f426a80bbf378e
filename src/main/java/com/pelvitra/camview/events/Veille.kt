package com.pelvitra.camview.events

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

/** Veille : une caméra par-dessus les autres applis. */
object Veille {
    /** Appelés quand la Veille apparaît ou disparaît. */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Vrai si la Veille montre une caméra par-dessus la TV (état gardé ; rien ne l'active ici). */
    fun overTv(ctx: Context): Boolean =
        ctx.getSharedPreferences("veille", Context.MODE_PRIVATE).getBoolean("overTv", false)
}
