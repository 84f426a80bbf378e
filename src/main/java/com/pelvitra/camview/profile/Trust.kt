/*
 * Describes how the device presents itself: get() checks for the com.android.vending package and
 * reads Build.TYPE and Build.TAGS, and label() marks anything other than a user build with
 * release-keys as uncertified; hdrLabel() separately names the HDR formats of the default display.
 */
package com.pelvitra.camview.profile

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display

/** Certification de l'appareil et sortie HDR. */
class Trust(private val playStore: Boolean, private val type: String, private val tags: String) {
    /** Google Play présent ou non, puis le type de système (user/release-keys pour une box du commerce). */
    fun label(): String = (if (playStore) "Google Play présent" else "sans Google Play") +
        " · système $type/$tags" + if (type == "user" && tags.contains("release-keys")) "" else " (non certifié)"

    companion object {
        /**
         * A missing com.android.vending package makes getPackageInfo throw, and runCatching turns
         * that into false.
         */
        fun get(ctx: Context): Trust = Trust(
            runCatching { ctx.packageManager.getPackageInfo("com.android.vending", 0); true }.getOrDefault(false),
            Build.TYPE ?: "?", Build.TAGS ?: "?")

        /** Formats HDR que l'écran annonce, "aucune (SDR)" sinon. */
        fun hdrLabel(ctx: Context): String {
            val d = (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
                ?: return "inconnue"
            val types = runCatching {
                // From API 34 the types come from the current display mode; older versions use
                // HdrCapabilities, and any exception gives an empty list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) d.mode.supportedHdrTypes
                else @Suppress("DEPRECATION") d.hdrCapabilities?.supportedHdrTypes
            }.getOrNull() ?: IntArray(0)
            // distinct() names each format once; an empty result becomes "aucune (SDR)".
            return types.distinct().map {
                when (it) {
                    Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "Dolby Vision"
                    Display.HdrCapabilities.HDR_TYPE_HDR10 -> "HDR10"
                    Display.HdrCapabilities.HDR_TYPE_HLG -> "HLG"
                    Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "HDR10+"
                    else -> "type $it"
                }
            }.joinToString(", ").ifEmpty { "aucune (SDR)" }
        }
    }
}
