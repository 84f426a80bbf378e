package com.pelvitra.camview

import android.content.Context

/** Code PIN de l'appli (haché). */
object Lock {
    fun check(ctx: Context, pin: String): Boolean = TODO()
}
