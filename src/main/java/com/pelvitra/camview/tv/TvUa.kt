/*
 * load picks the User-Agent from the stored mode; before load, and for unknown modes, the VLC
 * string is used, and volatile makes updates visible across threads.
 */
package com.pelvitra.camview.tv

import android.content.Context
import android.os.Build

/** Valeur courante du User-Agent HTTP. */
object TvUa {
    @Volatile var value: String = "VLC/3.0.20 LibVLC/3.0.20"
        private set

    fun load(ctx: Context) {
        value = when (TvStore.uaMode(ctx)) {
            // Identifiant propre à l'application.
            TvStore.UA_CAMVIEW -> "EXAMPLECO-StreamCam/${versionOf(ctx)} (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
            // Uses the system http.agent property unless missing or blank, then a built
            // Dalvik-style string.
            TvStore.UA_ANDROID -> (System.getProperty("http.agent")?.takeIf { it.isNotBlank() })
                ?: "Dalvik/2.1.0 (Linux; U; Android ${Build.VERSION.RELEASE})"
            TvStore.UA_MEDIA3 -> "AndroidXMedia3/1.4.1"
            else -> "VLC/3.0.20 LibVLC/3.0.20"
        }
    }

    /**
     * Any lookup failure or missing versionName yields an empty version.
     */
    private fun versionOf(ctx: Context): String = try {
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }
}
