/*
 * Holds the app's general settings as one mutable object kept in the private "camview"
 * preferences. load reads each key and falls back to the constructor defaults, and save writes
 * every field back in a single edit. Callers load, change fields, then save; the logo is kept
 * apart, as a file in the app's files directory.
 */
package com.pelvitra.camview

import android.content.Context
import java.io.File

/** Réglages généraux de l'appli (préférences `camview`). */
class AppSettings(
    var title: String = "GraviCam+",
    var pinHash: String = "",
    var language: String = "fr",
    var webCode: Boolean = false,
    var streamMode: Int = 0,
    var videoEngine: Int = 0,
) {
    /** Enregistre tous les champs (import de configuration). */
    fun save(ctx: Context) {
        // apply stores the values in memory at once and writes them to disk in the background; the
        // same "camview" file also holds CameraStore's camera list.
        prefs(ctx).edit().putString("title", title).putString("pinHash", pinHash)
            .putString("language", language).putBoolean("webCode", webCode)
            .putInt("streamMode", streamMode).putInt("videoEngine", videoEngine).apply()
    }

    companion object {
        private fun prefs(ctx: Context) = ctx.getSharedPreferences("camview", Context.MODE_PRIVATE)

        fun load(ctx: Context): AppSettings {
            val p = prefs(ctx)
            // A default instance, used only to supply fallback values for missing keys, so load
            // and the constructor cannot disagree on defaults.
            val d = AppSettings()
            return AppSettings(
                p.getString("title", d.title) ?: d.title, p.getString("pinHash", "") ?: "",
                p.getString("language", d.language) ?: d.language, p.getBoolean("webCode", false),
                p.getInt("streamMode", 0), p.getInt("videoEngine", 0),
            )
        }

        /** Logo du tableau de bord, tel qu'envoyé (PNG, JPEG…). */
        fun logoFile(ctx: Context): File = File(ctx.filesDir, "logo.img")
    }
}
