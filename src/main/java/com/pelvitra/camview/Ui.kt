package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView

/** Dialogues de choix adaptés à la télécommande. */
object Ui {
    /** Liste de choix ; [pick] reçoit l'indice choisi. Le sous-titre passe sous le titre. */
    fun choose(a: Activity, title: String, items: Array<String>, subtitle: String? = null, pick: (Int) -> Unit) {
        val b = AlertDialog.Builder(a, R.style.CamDialog)
        if (subtitle == null) b.setTitle(title)
        else {
            // Titre sur deux lignes : setMessage masquerait la liste.
            val d = a.resources.displayMetrics.density
            b.setCustomTitle(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding((24 * d).toInt(), (18 * d).toInt(), (24 * d).toInt(), (6 * d).toInt())
                addView(TextView(a).apply { text = title; textSize = 20f; setTextColor(0xFFF2F2F7.toInt()) })
                addView(TextView(a).apply { text = subtitle; textSize = 14f; setTextColor(0xFFA1A1A6.toInt()) })
            })
        }
        b.setItems(items) { _, i -> pick(i) }
            .setNegativeButton(L.t("Annuler"), null)
            .showTv()
    }

    /** Liste d'actions : chaque libellé lance la sienne. */
    fun options(a: Activity, title: String, items: List<Pair<String, () -> Unit>>) =
        choose(a, title, items.map { it.first }.toTypedArray()) { items[it].second() }
}

/** Affiche le dialogue réglé pour la télécommande : le focus part du premier élément (ou bouton). */
fun AlertDialog.Builder.showTv(): AlertDialog {
    val d = show()
    val list = d.listView
    if (list != null && list.count > 0) { list.requestFocus(); list.setSelection(0) }
    else listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE)
        .firstNotNullOfOrNull { w -> d.getButton(w)?.takeIf { it.visibility == android.view.View.VISIBLE } }
        ?.requestFocus()
    return d
}
