package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog

/** Dialogues de choix adaptés à la télécommande. */
object Ui {
    fun choose(a: Activity, title: String, items: Array<String>, subtitle: String? = null, pick: (Int) -> Unit) { TODO("Ui.choose") }
    fun options(a: Activity, title: String, items: List<Pair<String, () -> Unit>>) { TODO("Ui.options") }
}

/** Affiche le dialogue réglé pour la télécommande. */
fun AlertDialog.Builder.showTv(): AlertDialog = TODO("showTv")
