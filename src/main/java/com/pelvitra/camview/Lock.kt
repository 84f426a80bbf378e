package com.pelvitra.camview

import android.content.Context
import java.security.MessageDigest

/** Code PIN de l'appli, gardé haché (SHA-256 en hexadécimal minuscule, `AppSettings.pinHash`). */
object Lock {
    /** Vrai si le PIN correspond au haché enregistré ; faux sans PIN enregistré. */
    fun check(ctx: Context, pin: String): Boolean {
        val stored = AppSettings.load(ctx).pinHash
        return stored.isNotEmpty() && MessageDigest.isEqual(hash(pin).toByteArray(), stored.lowercase().toByteArray())
    }

    private fun hash(pin: String) = MessageDigest.getInstance("SHA-256")
        .digest(pin.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
