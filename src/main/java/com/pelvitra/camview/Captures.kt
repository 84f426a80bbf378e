package com.pelvitra.camview

import android.content.Context
import java.io.File

/** Photos prises depuis les caméras. */
object Captures {
    fun list(ctx: Context): List<File> = TODO()
    fun title(f: File): String = TODO()
    fun byName(ctx: Context, name: String): File? = TODO()
}
