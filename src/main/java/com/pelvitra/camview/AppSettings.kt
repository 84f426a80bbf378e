package com.pelvitra.camview

import android.content.Context
import java.io.File

/** Réglages généraux de l'appli. */
class AppSettings(
    var title: String = "GraviCam+",
    var pinHash: String = "",
    var language: String = "fr",
    var webCode: Boolean = false,
    var streamMode: Int = 0,
    var videoEngine: Int = 0,
) {
    companion object {
        fun load(ctx: Context): AppSettings = TODO()
        fun logoFile(ctx: Context): File = TODO()
    }
}
