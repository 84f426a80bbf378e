package com.pelvitra.camview

import android.content.Context

/** Nombre de vidéos en direct que la box peut décoder ensemble. */
object DecoderBudget {
    fun max(ctx: Context): Int = TODO()
}
