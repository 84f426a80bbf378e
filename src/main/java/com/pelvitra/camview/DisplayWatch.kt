package com.pelvitra.camview

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display

/** Mode de la sortie HDMI. */
object DisplayWatch {
    /** Le mode en cours (taille et fréquence) puis les modes que la sortie propose quand elle en a plusieurs. */
    fun current(ctx: Context): String {
        val d = (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
            ?: return "inconnue"
        fun m(x: Display.Mode) = "${x.physicalWidth}×${x.physicalHeight} à ${Math.round(x.refreshRate)} Hz"
        val modes = d.supportedModes.map(::m).distinct()
        return m(d.mode) + if (modes.size > 1) " · modes possibles : " + modes.joinToString(", ") else ""
    }
}
