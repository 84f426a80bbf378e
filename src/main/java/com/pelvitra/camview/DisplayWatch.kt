package com.pelvitra.camview

import android.content.Context

/** Mode de la sortie HDMI. */
object DisplayWatch {
    fun current(ctx: Context): String = TODO()
}
