package com.pelvitra.camview

import android.content.Context

/** Export / import de la configuration (caméras et réglages) en JSON. */
object ConfigIO {
    fun export(ctx: Context): String = TODO()
    /** Retourne le message pour l'utilisateur ; lève WebError si le JSON est invalide. */
    fun import(ctx: Context, json: String, add: Boolean): String = TODO()
}
