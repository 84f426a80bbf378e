package com.pelvitra.camview

import android.content.Context
import android.content.pm.PackageManager
import android.media.tv.TvInputInfo
import android.media.tv.TvInputManager

/** Entrées HDMI de la TV. */
object TvInputs {
    /** Noms des entrées HDMI que la TV déclare ; vide sur une box sans entrée. */
    fun all(ctx: Context): List<String> = runCatching {
        (ctx.getSystemService(Context.TV_INPUT_SERVICE) as? TvInputManager)?.tvInputList.orEmpty()
            .filter { it.type == TvInputInfo.TYPE_HDMI }.map { it.loadLabel(ctx).toString() }
    }.getOrDefault(emptyList())

    /** Entrées HDMI montrées dans les cases : le choix gardé (préférences "tvinputs"), sinon le défaut de la TV. */
    fun inTiles(ctx: Context): Boolean =
        ctx.getSharedPreferences("tvinputs", Context.MODE_PRIVATE).getBoolean("inTiles", inTilesDefault(ctx))

    /** Une case affiche l'HDMI par la TV en direct d'Android (TvView) : seulement sur une TV qui l'a. */
    fun inTilesDefault(ctx: Context): Boolean =
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LIVE_TV)
}
