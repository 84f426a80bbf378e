package com.pelvitra.camview

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Photos prises depuis les caméras : fichiers du dossier privé `files/captures`. */
object Captures {
    private fun dir(ctx: Context) = File(ctx.filesDir, "captures")

    /** Les plus récentes d'abord. */
    fun list(ctx: Context): List<File> =
        dir(ctx).listFiles { f -> f.isFile }.orEmpty().sortedByDescending { it.lastModified() }

    /** Nom sans extension (les « _ » en espaces) et date de la prise. */
    fun title(f: File): String = f.nameWithoutExtension.replace('_', ' ').trim() + " — " +
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(f.lastModified()))

    /** La photo de ce nom, ou null (nom inconnu, ou qui sortirait du dossier). */
    fun byName(ctx: Context, name: String): File? {
        if (name.isEmpty() || name.contains('/') || name.contains('\\') || name.startsWith(".")) return null
        val f = File(dir(ctx), name)
        return f.takeIf { it.isFile && it.canonicalFile.parentFile == dir(ctx).canonicalFile }
    }
}
