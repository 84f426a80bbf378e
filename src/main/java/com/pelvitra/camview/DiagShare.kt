package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.widget.ImageView
import android.widget.Toast
import com.pelvitra.camview.web.MiniHttp

/**
 * Rapport de diagnostic servi sur le réseau local, montré en QR code : le téléphone scanne le
 * code et ouvre le rapport. Le serveur s'arrête quand le dialogue se ferme.
 */
fun shareQr(a: Activity) {
    val ip = MiniHttp.lanAddress() ?: run {
        Toast.makeText(a, L.t("Aucun réseau local : reliez la box au réseau"), Toast.LENGTH_LONG).show(); return
    }
    val app = a.applicationContext
    // Le rapport est refait à chaque ouverture : il dit l'état du moment.
    val http = MiniHttp { MiniHttp.Response(200, "text/plain; charset=utf-8", DiagReport.build(app)) }
    val port = runCatching { http.start() }.getOrElse {
        Toast.makeText(a, L.t("Échec de l'envoi") + " : " + it.message, Toast.LENGTH_LONG).show(); return
    }
    val url = "http://$ip:$port/"
    Diag.log("Rapport de diagnostic servi sur $url")
    val px = (240 * a.resources.displayMetrics.density).toInt()
    AlertDialog.Builder(a, R.style.CamDialog)
        .setTitle(L.t("Envoyer par téléphone (QR code)"))
        .setMessage(L.t("Scannez ce code avec le téléphone, sur le même réseau que la box :") + "\n" + url)
        .setView(ImageView(a).apply { setImageBitmap(Img.qr(url, px)) })
        .setPositiveButton(L.t("Fermer"), null)
        .setOnDismissListener { http.stop() }
        .showTv()
}
