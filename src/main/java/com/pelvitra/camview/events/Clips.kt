package com.pelvitra.camview.events

import android.content.Context
import android.os.Environment
import com.pelvitra.camview.CameraStore
import java.io.File

/** Vidéos d'alerte : supports USB et flux refusés. */
object Clips {
    /** Dossiers de l'appli sur les supports amovibles montés (clé USB, carte SD). */
    fun usbDirs(ctx: Context): List<File> = ctx.getExternalFilesDirs(null).filterNotNull().filter {
        runCatching {
            Environment.isExternalStorageRemovable(it) &&
                Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED
        }.getOrDefault(false)
    }

    /**
     * Caméras dont le flux principal a été refusé pendant une vidéo d'alerte (préférences
     * "clips", clé "refused.<id>" = dernière fois) : "aucune" quand rien n'est gardé.
     */
    fun refusedLabel(ctx: Context): String {
        val seen = ctx.getSharedPreferences("clips", Context.MODE_PRIVATE).all
            .filterKeys { it.startsWith("refused.") }
        if (seen.isEmpty()) return "aucune"
        val names = CameraStore.load(ctx).associate { it.id to it.name }
        val fmt = java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.FRANCE)
        return seen.entries.joinToString(", ") { (k, v) ->
            val id = k.removePrefix("refused.")
            "${names[id] ?: id} (le ${fmt.format(java.util.Date((v as? Long) ?: 0L))})"
        }
    }
}
