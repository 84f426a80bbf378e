package com.pelvitra.camview

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore

/** Écriture dans Téléchargements. */
object DiagDownloadsApi26 {
    /** Écrit le fichier dans Download/ par MediaStore (Android 10 et plus) ; false si rien n'est écrit. */
    fun save(ctx: Context, name: String, bytes: ByteArray): Boolean {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return false
        val cr = ctx.contentResolver
        val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }) ?: return false
        val ok = runCatching { cr.openOutputStream(uri)!!.use { it.write(bytes) } }.isSuccess
        // Un fichier à moitié écrit est retiré ; sinon il devient visible.
        if (ok) cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        else cr.delete(uri, null, null)
        return ok
    }
}
