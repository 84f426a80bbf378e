package com.pelvitra.camview.events

import android.content.Context
import java.io.File

/** Vidéos d'alerte : supports USB et flux refusés. */
object Clips {
    fun usbDirs(ctx: Context): List<File> = TODO()
    fun refusedLabel(ctx: Context): String = TODO()
}
