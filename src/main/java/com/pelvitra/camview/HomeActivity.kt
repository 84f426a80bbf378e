/*
 * Builds the launcher screen in code: a title, a license status line, one button per destination
 * and a line with the web interface address. onCreate starts app-wide services, builds the views,
 * then shows the news and notices unless the base class has just opened the license screen.
 * onResume refreshes the status and address each time the screen returns. The web button opens a
 * QR dialog whose lifetime is the sharing session, and tips opens one animation per remote
 * gesture.
 */
package com.pelvitra.camview

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.tv.TvUa
import com.pelvitra.camview.web.MiniHttp
import com.pelvitra.camview.web.WebHost
import java.security.SecureRandom

/** Accueil (lanceur) : un bouton par écran, l'état de la licence et l'adresse de l'interface web. */
class HomeActivity : BaseActivity() {
    /**
     * Runs the delayed notices on the UI thread; onDestroy drops every pending callback so none
     * fires on a dead screen.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Read lazily, on first use in build, once the activity has its resources.
     */
    private val d by lazy { resources.displayMetrics.density }
    private fun dp(v: Int) = (v * d).toInt()
    /**
     * Both are set by build, which onCreate runs before onResume reads them.
     */
    private lateinit var status: TextView
    private lateinit var web: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The base class applies the language here and may open the license screen, which sets
        // sentToLicense, checked below.
        super.onCreate(savedInstanceState)
        // Démarrage de l'appli : User-Agent des flux TV et serveur web (une seule fois).
        TvUa.load(this)
        // Passed the application context, which outlives this screen.
        WebHost.start(applicationContext, AndroidBackend(applicationContext))
        build()
        // Écran de licence ouvert par-dessus : les avis attendront le retour à l'accueil.
        if (sentToLicense) return
        News.maybeShow(this)
        // The screen may be closing by the time the delay elapses, so the notices are skipped
        // then.
        handler.postDelayed({ if (!isFinishing) HomeNotices.maybeShow(this) }, HomeNotices.delayMs)
    }

    override fun onResume() {
        super.onResume()
        status.text = Access.userLabel(this)
        val ip = MiniHttp.lanAddress()
        web.text = L.t("Interface web") + " : " + when {
            !WebHost.running -> L.t("arrêtée")
            ip == null -> L.t("pas de réseau local")
            else -> "http://$ip:${WebHost.port}"
        }
    }

    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    private fun build() {
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(64), dp(40), dp(64), dp(32)) }
        col.addView(TextView(this).apply { text = AppSettings.load(this@HomeActivity).title; textSize = 30f
            typeface = Typeface.DEFAULT_BOLD; setTextColor(0xFFFFFFFF.toInt()) })
        status = TextView(this).apply { textSize = 16f; setTextColor(0xFFC9CAD0.toInt()); setPadding(0, dp(6), 0, dp(18)) }
        col.addView(status)
        // The list order is the button order, and the first entry takes the initial focus.
        val entries = listOf<Pair<String, () -> Unit>>(
            L.t("Télévision") to { startActivity(Intent(this, TvActivity::class.java)) },
            L.t("Guide des programmes") to { startActivity(Intent(this, TvActivity::class.java).putExtra(TvActivity.EXTRA_GUIDE, true)) },
            L.t("Ajouter une caméra") to { startActivity(Intent(this, ScanActivity::class.java)) },
            L.t("Réglage automatique des flux") to { startActivity(Intent(this, WizardActivity::class.java)) },
            L.t("Licence") to { startActivity(Intent(this, LicenseActivity::class.java)) },
            L.t("Interface web") to { shareWeb() },
            L.t("Diagnostic") to { DiagReport.choose(this) },
            L.t("Astuces") to { tips() },
        )
        val buttons = entries.map { (label, go) ->
            Button(this).apply {
                text = label; isAllCaps = false; textSize = 18f; setTextColor(0xFFFFFFFF.toInt())
                background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(0xFF2A2B30.toInt()) }
                // This cast relies on the GradientDrawable set on the line above; focus turns the
                // button red so the remote's position is visible.
                setOnFocusChangeListener { v, f -> (v.background as GradientDrawable).setColor(if (f) SideNav.RED else 0xFF2A2B30.toInt()) }
                setOnClickListener { go() }
                col.addView(this, LinearLayout.LayoutParams(dp(420), WRAP_CONTENT).apply { bottomMargin = dp(10) })
            }
        }
        web = TextView(this).apply { textSize = 16f; setTextColor(0xFFA1A1A6.toInt()); setPadding(0, dp(14), 0, 0) }
        col.addView(web)
        setContentView(ScrollView(this).apply { setBackgroundColor(SideNav.PAGE); addView(col) })
        // Gives D-pad navigation a starting point on the first button.
        buttons.first().requestFocus()
    }

    /**
     * Interface web depuis le téléphone : l'adresse en QR code. Le dialogue ouvert tient la séance
     * de partage (accès sans PIN, ou avec le code de séance affiché si webCode) ; le fermer y met fin.
     */
    private fun shareWeb() {
        val ip = MiniHttp.lanAddress()
        // No dialog without both a running server and a LAN address; the toast names whichever is
        // missing.
        if (!WebHost.running || ip == null) {
            Toast.makeText(this, if (!WebHost.running) L.t("Interface web") + " : " + L.t("arrêtée")
                else L.t("Aucun réseau local : reliez la box au réseau"), Toast.LENGTH_LONG).show(); return
        }
        val url = "http://$ip:${WebHost.port}/"
        // A new six-digit code for each share, zero-padded: nextInt giving 4217 yields "004217".
        WebHost.sessionCode = "%06d".format(SecureRandom().nextInt(1_000_000))
        // shareOpen and sessionCode stay set while the dialog is open; the dismiss listener clears
        // both, ending the session.
        WebHost.shareOpen = true
        // The code is shown only when the webCode setting is on.
        val code = if (AppSettings.load(this).webCode) "\n" + L.t("Code PIN") + " : " + WebHost.sessionCode else ""
        Diag.log("Interface web partagée sur $url")
        AlertDialog.Builder(this, R.style.CamDialog)
            .setTitle(L.t("Interface web"))
            .setMessage(L.t("Scannez ce code avec le téléphone (même Wi-Fi) pour saisir l'abonnement IPTV (lien M3U ou compte Xtream). Uniquement des sources légales.") + "\n" + url + code)
            .setView(ImageView(this).apply { setImageBitmap(Img.qr(url, dp(240))) })
            .setPositiveButton(L.t("Fermer"), null)
            .setOnDismissListener { WebHost.shareOpen = false; WebHost.sessionCode = "" }
            .showTv()
    }

    /** Astuces : une animation par geste de la télécommande. */
    private fun tips() {
        // kinds and names share one order, so the index picked in the list maps straight back to
        // kinds[i].
        val kinds = TipAnimView.Kind.values()
        val names = kinds.map { L.t(when (it) {
            TipAnimView.Kind.OK_FULL -> "OK : une caméra en plein écran"
            TipAnimView.Kind.EDGES -> "Gauche / droite : les panneaux"
            TipAnimView.Kind.VIEWS -> "Bas : 1, 4, 9 ou 16 caméras"
            TipAnimView.Kind.ALERT -> "Alerte : OK pour voir la caméra"
            TipAnimView.Kind.TV_CH -> "TV : chaîne suivante"
            TipAnimView.Kind.HOME -> "Accueil : se déplacer"
        }) }
        Ui.choose(this, L.t("Astuces"), names.toTypedArray()) { i ->
            val view = FrameLayout(this).apply {
                // The animation fills the width at a fixed height of 320 dp.
                addView(TipAnimView(this@HomeActivity).apply { kind = kinds[i] }, FrameLayout.LayoutParams(MATCH_PARENT, dp(320)))
            }
            AlertDialog.Builder(this, R.style.CamDialog).setTitle(names[i]).setView(view)
                .setPositiveButton(L.t("Fermer"), null).showTv()
        }
    }
}
