package com.pelvitra.camview.profile

import android.content.Context

/** Profils des flux appris (hauteur, HDR). */
object StreamProfiles {
    fun init(ctx: Context) { TODO() }
    fun diagLines(): List<String> = TODO()
    fun tvHdr(name: String): Boolean? = TODO()
    fun tvHeight(name: String): Int? = TODO()
}
