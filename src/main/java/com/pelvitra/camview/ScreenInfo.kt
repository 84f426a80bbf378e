package com.pelvitra.camview

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display

/** Sortie vidéo de la box. */
object ScreenInfo {
    /** Taille de la sortie (mode HDMI) et de l'interface, qui peut être dessinée plus petite. */
    class Info(val outW: Int, val outH: Int, val uiW: Int, val uiH: Int) {
        val kind: String get() = when {
            outH >= 2160 -> "4K"
            outH >= 1080 -> "Full HD"
            outH >= 720 -> "HD"
            else -> "SD"
        }
        override fun toString() = "$kind · sortie ${outW}×${outH} · interface ${uiW}×${uiH}"
    }

    fun get(ctx: Context): Info {
        val d = (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        val real = DisplayMetrics().also { @Suppress("DEPRECATION") d.getRealMetrics(it) }
        return Info(d.mode.physicalWidth, d.mode.physicalHeight, real.widthPixels, real.heightPixels)
    }
}
