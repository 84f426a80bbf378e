package com.pelvitra.camview.lic

import android.app.Activity

/** Activation depuis le téléphone : petite page servie sur le réseau local. */
object LicShare {
    @Volatile var onActivated: (() -> Unit)? = null
    fun start(a: Activity): String? = TODO()
    fun stop() { TODO() }
}
