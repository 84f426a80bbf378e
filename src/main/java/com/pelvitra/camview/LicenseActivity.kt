/*
 * Shows the licence screen of this box: trial, licence or free state, the box code, and a QR code
 * that leads to the shop or copies the code. When Access.play is true at creation, the screen is
 * handed to PremiumScreen and nothing else here runs. Otherwise build() creates the views once and
 * refresh() fills them from Access.state and License.deviceCode on every onResume. A code can be
 * entered with the remote through License.activate, or from a phone through LicShare, whose
 * onActivated callback closes the QR dialog, refreshes and unlocks. onDestroy clears that callback
 * and stops the sharing.
 */
package com.pelvitra.camview

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.lic.LicShare
import com.pelvitra.camview.lic.License

/**
 * Écran de licence : état de l'essai ou de la licence, code de cette box
 * et QR d'activation.
 */
class LicenseActivity : BaseActivity() {

    /**
     * Extra key whose values "trial_end" and "year_end" switch the screen to its end-of-period
     * layout: end header, "Continue free" button and Back going home.
     */
    companion object { const val EXTRA_REASON = "reason" }

    override val licenseFree = true

    /**
     * Screen density, read on first use; dp() and byPhone() multiply by it to turn dp into pixels.
     */
    private val d by lazy { resources.displayMetrics.density }
    /**
     * Read once from the launching intent; null when the extra is missing, which gives the normal
     * layout.
     */
    private val reason: String? by lazy { intent.getStringExtra(EXTRA_REASON) }
    /**
     * Non-null only when Access.play was true in onCreate; then build() never ran and every
     * lateinit view stays unset, so onResume and onBackPressed test this before touching them.
     */
    private var premium: PremiumScreen? = null
    private lateinit var root: LinearLayout
    /**
     * Holds the last phone-activation dialog so the onActivated callback can dismiss it.
     */
    private var qrDialog: AlertDialog? = null
    private lateinit var head: TextView
    private lateinit var title: TextView
    private lateinit var status: TextView
    private lateinit var sub: TextView
    private lateinit var rows: LinearLayout
    private lateinit var steps: LinearLayout
    private lateinit var firstBtn: Button
    private lateinit var devCode: TextView
    /**
     * Set only when reason is an end reason; otherwise this row holds the QR and Diagnostic
     * buttons instead.
     */
    private var freeBtn: Button? = null   // « Continuer en Gratuit » (fin d'essai / de licence)
    private lateinit var devQr: ImageView
    private lateinit var qrTitle: TextView
    private lateinit var qrSub: TextView
    /**
     * Set by refresh() to exactly what the QR encodes; volatile so a read from another thread sees
     * the last value written.
     */
    @Volatile var shownQr: String? = null       // contenu du QR affiché

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The return skips build() and the onActivated registration, so in this mode none of the
        // views below exist.
        if (Access.play) {
            premium = PremiumScreen(this, intent.getStringExtra(EXTRA_REASON)); return
        }
        build()
        // Activation reçue depuis le téléphone : ferme le QR, rafraîchit et
        // passe directement à la suite, comme la saisie à la télécommande.
        LicShare.onActivated = {
            runOnUiThread {
                qrDialog?.dismiss()
                refresh()
                // The state is checked again before the unlocked dialog; if it is not LICENSED,
                // the screen only shows the refreshed state.
                if (Access.state(this).kind == Access.Kind.LICENSED) unlocked()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // In premium mode PremiumScreen does its own refresh and nothing else runs; otherwise the
        // state is redrawn on each return to the screen, so days left stay current.
        premium?.refresh(); if (premium != null) return
        refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback is cleared before the share stops, so a late activation no longer refers to
        // this destroyed activity.
        LicShare.onActivated = null
        LicShare.stop()
    }

    /**
     * Truncates toward zero: at density 2.0, dp(26) = 52 px; at 1.5, dp(3) = 4.5, which becomes 4
     * px.
     */
    private fun dp(v: Int) = (v * d).toInt()

    /**
     * Two columns: the left one scrolls and takes weight 1, the right one is a white QR card as
     * wide as its content. Each text view is saved to its field from inside apply so refresh() can
     * fill it later.
     */
    private fun build() {
        root = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(64), dp(40), dp(64), dp(32)); setBackgroundColor(0xFF111214.toInt())
            layoutDirection = if (L.rtl) View.LAYOUT_DIRECTION_RTL
                              else View.LAYOUT_DIRECTION_LTR   // chrome en miroir (RTL)
        }

        val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        left.addView(TextView(this).apply {          // en-tête
            setTextColor(0xFFFF6B78.toInt()); textSize = 15f; letterSpacing = 0.04f
            typeface = Typeface.DEFAULT_BOLD; head = this })
        left.addView(TextView(this).apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 30f
            typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(6), 0, 0); title = this })
        left.addView(TextView(this).apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 20f
            typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(8), 0, 0); status = this })
        left.addView(TextView(this).apply { setTextColor(0xFFC9CAD0.toInt()); textSize = 16f
            setPadding(0, dp(10), 0, 0); sub = this })
        left.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding(0, dp(12), 0, 0); rows = this })
        left.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            setPadding(0, dp(14), 0, 0); steps = this })

        // Never added to the layout; it only holds the formatted box code that refresh(), the
        // rows, the QR and codeQr() read.
        devCode = TextView(this)

        // Builds a rounded button, adds it to p with a 14 dp end margin and returns it. On focus a
        // 3 dp white border is drawn, so remote navigation shows the selection. The cast in the
        // focus listener works because the background is set to a GradientDrawable just above.
        fun btn(p: LinearLayout, s: String, primary: Boolean = false, f: () -> Unit) = Button(this).apply {
            text = s; isAllCaps = false; textSize = 16f; setTextColor(0xFFFFFFFF.toInt())
            background = GradientDrawable().apply { cornerRadius = dp(26).toFloat()
                setColor(if (primary) SideNav.RED else 0xFF2A2B30.toInt()) }
            setPadding(dp(26), dp(12), dp(26), dp(12)); minHeight = 0; minimumHeight = 0
            setOnClickListener { f() }
            setOnFocusChangeListener { v, hasFocus ->
                (v.background as GradientDrawable).setStroke(if (hasFocus) dp(3) else 0, 0xFFFFFFFF.toInt()) }
            p.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(14) })
        }

        left.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(22), 0, 0)
            // The first and primary button is kept in firstBtn so it can take the initial focus.
            firstBtn = btn(this, L.t("Entrer un code"), true) { enterCode() }
            if (reason == "trial_end" || reason == "year_end") {
                freeBtn = btn(this, L.t("Continuer en Gratuit")) { toHome() }
            } else {
                btn(this, L.t("Scannez pour copier le code")) { codeQr() }
                btn(this, L.t("Diagnostic")) { DiagReport.choose(this@LicenseActivity) }
            }
        })

        // A width of 0 with weight 1 lets the text column take all the width the QR column leaves.
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(left) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))

        devQr = ImageView(this)
        qrTitle = TextView(this).apply {
            setTextColor(0xFF111111.toInt()); textSize = 19f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; setPadding(0, dp(10), 0, 0) }
        qrSub = TextView(this).apply {
            setTextColor(0xFF55575F.toInt()); textSize = 14f; gravity = Gravity.CENTER
            setPadding(0, dp(4), 0, 0) }
        val qrCol = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(22), dp(22), dp(22), dp(22))
            background = GradientDrawable().apply { setColor(0xFFFFFFFF.toInt()); cornerRadius = dp(20).toFloat() }
            addView(devQr, LinearLayout.LayoutParams(dp(230), dp(230)))
            addView(qrTitle); addView(qrSub)
        }
        // Centre verticalement la carte du QR.
        root.addView(LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL
            // The 32 dp start padding separates the card from the text; with RTL layout direction
            // the start side is mirrored.
            setPadding(dp(32), 0, 0, 0); addView(qrCol) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))

        setContentView(root)
        // The remote starts on "Enter a code".
        firstBtn.requestFocus()
    }

    /**
     * Adds a key/value line to rows; the key column is a fixed 250 dp wide so the values line up.
     * Rows are cleared on each refresh().
     */
    private fun row(k: String, v: String) {
        rows.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(5), 0, dp(5))
            addView(TextView(this@LicenseActivity).apply { text = k; textSize = 17f
                setTextColor(0xFF9A9CA4.toInt()); gravity = Gravity.START
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                setPadding(0, 0, dp(16), 0) }, LinearLayout.LayoutParams(dp(250),
                LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(TextView(this@LicenseActivity).apply { text = v; textSize = 17f
                setTextColor(0xFFFFFFFF.toInt()); typeface = Typeface.DEFAULT_BOLD })
        })
    }

    /**
     * Adds a numbered step to steps; the number takes 30 dp and the text takes weight 1 so long
     * steps wrap.
     */
    private fun step(n: Int, t: String) {
        steps.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(5), 0, dp(5))
            addView(TextView(this@LicenseActivity).apply { text = n.toString(); textSize = 17f
                setTextColor(0xFFFFFFFF.toInt()); typeface = Typeface.DEFAULT_BOLD },
                LinearLayout.LayoutParams(dp(30), LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(TextView(this@LicenseActivity).apply { text = t; textSize = 17f
                setTextColor(0xFFE6E7EB.toInt()) }, LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
    }

    /** URL boutique préremplie avec le code de la box, + `app=plus`. */
    private fun shopUrl(code: String, renew: Boolean) =
        "https://vendor.example/activate?d=" + code +
            (if (renew) "&renew=1" else "") +
            "&app=plus"

    /** Adresse de la boutique sans le schéma, pour l'afficher en texte. */
    private fun shopHost() = "https://vendor.example/activate".removePrefix("https://").removePrefix("http://")

    /**
     * Rebuilds every text from the current state. It must run after build(), and before codeQr()
     * since that reads devCode.
     */
    private fun refresh() {
        val st = Access.state(this)
        val code = License.deviceCode(this)
        // Puts a dash after the first four characters, e.g. "ABCDEFGH" becomes "ABCD-EFGH";
        // substring(0, 4) needs at least four characters.
        devCode.text = code.substring(0, 4) + "-" + code.substring(4)
        val scan = L.t("2 caméras en direct · alertes dans l'appli · TV coupée")
        // Clearing first keeps repeated calls, one per onResume, from stacking duplicate rows and
        // steps.
        rows.removeAllViews(); steps.removeAllViews()

        // Fin d'essai ou de licence : en-tête et titre à la place du statut.
        val ended = st.kind == Access.Kind.FREE && (reason == "trial_end" || reason == "year_end")
        // The end layout shows head and title and hides status; the other layouts do the reverse.
        fun showEnd(e: Boolean) { head.visibility = if (e) View.VISIBLE else View.GONE
            title.visibility = if (e) View.VISIBLE else View.GONE
            status.visibility = if (e) View.GONE else View.VISIBLE }
        showEnd(ended)
        // These two flags decide the QR content and title after the when block.
        var renewable = false; var lifetime = false
        if (ended) {
            // The header tells an ended licence from an ended trial by whether the state still
            // carries a licence.
            head.text = L.t(if (st.license != null) "LICENCE TERMINÉE" else "ESSAI DE 7 JOURS TERMINÉ")
            title.text = L.f("%s continue en mode Gratuit", "GraviCam+")
            sub.text = L.f("Mode Gratuit : %s.", scan) + "\n" +
                L.t("Rien n'est effacé : vos caméras et réglages restent là.")
            step(1, L.f("Scannez le QR code avec votre téléphone, ou allez sur %s", shopHost()))
            step(2, L.t("Payez en ligne : vous recevez un code de licence (1 an ou à vie)"))
            step(3, L.t("« Entrer un code » ici : tout se débloque sur cette box"))
        } else when (st.kind) {
            Access.Kind.LICENSED -> {
                // Relies on a LICENSED state always carrying its licence.
                val lic = st.license!!; lifetime = lic.lifetime
                status.text = "●  " + L.t(if (lic.lifetime) "Licence à vie" else "Licence 1 an") + "   GraviCam+"
                status.setTextColor(0xFF2ECC71.toInt())
                lic.endLabel()?.let {
                    // The end-date row appears only when endLabel() returns a date; days left are
                    // counted from the current time.
                    row(L.t("Valable jusqu'au"), "$it  " + L.f("(%d jours)", lic.daysLeft(System.currentTimeMillis()))) }
                row(L.t("Caméras"), lic.cams.toString()); row(L.t("TV"), L.t(if (lic.plus) "oui" else "non"))
                sub.text = if (lic.lifetime) "" else L.f(
                    "À la fin de l'année, %s repasse en mode Gratuit (%s) : rien n'est effacé, un nouveau code remet tout.",
                    "GraviCam+", scan)
                // Only a one-year licence is offered renewal; a lifetime licence leaves both flags
                // at renewable false, lifetime true.
                renewable = !lic.lifetime
            }
            Access.Kind.TRIAL -> {
                status.text = L.t("Période d'essai") + " : " + L.f("%d jour(s) restant(s)", st.daysLeft)
                status.setTextColor(0xFFFFFFFF.toInt())
                sub.text = L.t("Toutes les fonctions sont ouvertes pendant l'essai.") + "\n" +
                    L.f("Ensuite, %s continue en mode Gratuit (%s).", "GraviCam+", scan)
            }
            else -> {
                // FREE without an end reason, and any other kind, land here in orange; a past
                // licence still shows its end date.
                status.text = L.f("%s en mode Gratuit", "GraviCam+")
                status.setTextColor(0xFFFF9F0A.toInt())
                st.license?.let { lic -> lic.endLabel()?.let {
                    row(L.t("Licence terminée le"), it) } }
                sub.text = L.f("Mode Gratuit : %s.", scan) + "\n" +
                    L.t("Rien n'est effacé : un code remet toutes vos caméras.")
            }
        }

        // In the end layout the code is not added as a row because qrSub shows it under the QR
        // instead.
        if (!ended) row(L.t("Code de cette box"), devCode.text.toString())

        // QR : page boutique préremplie avec le code (obtenir ou renouveler),
        // ou le code seul quand il n'y a rien à acheter.
        val buyable = !lifetime && "https://vendor.example/activate".isNotEmpty()
        // Lifetime licence: the QR holds the formatted box code, titled "copy the code", with no
        // subtitle. One-year licence: a shop URL with the renew flag, titled "Renew". Trial or
        // free: a shop URL without it, titled "Get a code".
        val qr = if (buyable) shopUrl(code, renewable) else devCode.text.toString()
        shownQr = qr
        qrTitle.text = L.t(when {
            !buyable       -> "Scannez pour copier le code"
            renewable      -> "Renouveler · passer à vie"
            else           -> "Obtenir un code" })
        qrSub.text = when {
            buyable && ended -> L.t("Code de cette box :") + " " + devCode.text
            buyable          -> shopHost()
            else             -> "" }
        // If QR generation throws, the error is ignored and the previous image stays; the rest of
        // the screen is already updated.
        runCatching { devQr.setImageBitmap(Img.qr(qr, dp(230))) }
    }

    /** Continuer en Gratuit : ouvre l'accueil avec l'extra "stay". */
    private fun toHome() {
        // Logs the choice, then opens home with the "stay" extra and CLEAR_TOP, and finishes so
        // Back does not return here.
        Diag.log("Licence : « Continuer en Gratuit »")
        startActivity(Intent(this, HomeActivity::class.java)
            .putExtra("stay", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    // ── Saisie d'un code ───────────────────────────────────────────────────

    /** Choix de la source du code : par téléphone (QR) ou à la télécommande. */
    private fun enterCode() {
        val items = arrayOf(
            L.t("Activer depuis le téléphone (QR code)"),
            L.t("Saisir le code à la télécommande"))
        // Index 0 is the phone choice; any other index goes to remote entry.
        Ui.choose(this, L.t("Entrer un code"), items) { i ->
            if (i == 0) byPhone() else byRemote()
        }
    }

    /** Affiche le code de cette box en grand, avec son QR. */
    private fun codeQr() {
        // Reads devCode, so it shows the code as last formatted by refresh(), at 200 dp with a
        // large monospace copy below.
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(24), dp(8), dp(24), 0) }
        val qr = ImageView(this)
        qr.setImageBitmap(Img.qr(devCode.text.toString(), dp(200)))
        col.addView(qr, LinearLayout.LayoutParams(dp(200), dp(200)))
        col.addView(TextView(this).apply {
            text = devCode.text; textSize = 26f
            setTextColor(0xFFFF9F0A.toInt()); typeface = Typeface.MONOSPACE
            gravity = Gravity.CENTER; setPadding(0, dp(10), 0, 0) })
        AlertDialog.Builder(this, R.style.CamDialog).setTitle(L.t("Scannez pour copier le code"))
            .setView(col).setPositiveButton(L.t("Fermer"), null).show()
    }

    /** Démarre le partage d'activation et montre le QR à scanner avec le téléphone. */
    private fun byPhone() {
        // LicShare.start runs on a background thread and the result comes back through this
        // main-thread handler. Any exception becomes null and is logged with its class name only.
        val h = Handler(Looper.getMainLooper())
        Thread {
            val url = try { LicShare.start(this@LicenseActivity) } catch (e: Exception) {
                Diag.log("Activation par téléphone : impossible (${e.javaClass.simpleName})"); null
            }
            h.post {
                // If the activity is finishing by the time the result arrives, no dialog is shown.
                if (isFinishing) return@post
                if (url == null) {
                    AlertDialog.Builder(this, R.style.CamDialog).setTitle(L.t("Activer depuis le téléphone (QR code)"))
                        .setMessage(L.t("La TV n'est pas connectée à un réseau local (Wi-Fi ou câble). Saisissez le code à la télécommande."))
                        .setPositiveButton(L.t("OK"), null).show()
                    return@post
                }
                // Same dp-to-pixel math as dp(): 24 dp side padding and a 220 dp QR.
                val gap = (24 * d).toInt()
                val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL; setPadding(gap, (8 * d).toInt(), gap, 0) }
                val qr = ImageView(this)
                val s = (220 * d).toInt()
                qr.setImageBitmap(Img.qr(url, s)); col.addView(qr, LinearLayout.LayoutParams(s, s))
                col.addView(TextView(this).apply {
                    text = L.t("1. Connectez le téléphone au même Wi-Fi que la TV.") + "\n" +
                           L.t("2. Scannez ce QR code avec l'appareil photo.") + "\n" +
                           L.t("3. Collez le code de licence reçu de votre installateur, puis Activer.") +
                           "\n\n" + url + "\n" + L.t("Valable 15 minutes.")
                    setTextColor(0xFFF2F2F7.toInt()); textSize = 15f
                    setPadding(0, (12 * d).toInt(), 0, 0) })
                // Kept in qrDialog so onActivated can close it. Close stops the share; the
                // activation callback closes it without stopping.
                qrDialog = AlertDialog.Builder(this, R.style.CamDialog)
                    .setTitle(L.t("Activer depuis le téléphone (QR code)")).setView(col)
                    .setPositiveButton(L.t("Fermer")) { _, _ -> LicShare.stop() }.show()
                // L'activation depuis le téléphone ferme le QR : voir onActivated.
            }
        }.start()
    }

    /** Saisie du code à la télécommande. */
    private fun byRemote() {
        val input = EditText(this).apply {
            hint = "GC1-…"
            // Capitals are forced and suggestions are turned off, for typing a code with the
            // remote.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setTextColor(0xFFFFFFFF.toInt()); setHintTextColor(0xFF6E6E73.toInt())
            setPadding(dp(16), dp(12), dp(16), dp(12)) }
        AlertDialog.Builder(this, R.style.CamDialog).setTitle(L.t("Saisir le code à la télécommande"))
            .setMessage(L.t("Le code commence par GC1- ; les tirets et les espaces sont ignorés."))
            .setView(input).setPositiveButton(L.t("Activer")) { _, _ ->
                val err = License.activate(this, input.text.toString())
                // A null error from License.activate means success: the screen is redrawn, then
                // the activated dialog opens; otherwise the returned message is shown.
                if (err == null) { refresh(); unlocked() }
                else AlertDialog.Builder(this, R.style.CamDialog).setTitle(L.t("Code refusé"))
                    .setMessage(err).setPositiveButton(L.t("OK"), null).show()
            }.setNegativeButton(L.t("Annuler"), null).show()
    }

    /**
     * Shows the licence label from License.label; the button does the same navigation as toHome(),
     * without the log line.
     */
    private fun unlocked() {
        AlertDialog.Builder(this, R.style.CamDialog).setTitle(L.t("Licence activée"))
            .setMessage(License.label(this)).setPositiveButton(L.t("Voir mes caméras")) { _, _ ->
                startActivity(Intent(this, HomeActivity::class.java)
                    .putExtra("stay", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }.show()
    }

    /** En fin d'essai ou de licence, Retour continue en mode Gratuit. */
    override fun onBackPressed() {
        // Only in the normal layout with an end reason does Back act like "Continue free";
        // otherwise, premium mode included, it keeps the default behaviour.
        if (premium == null && (reason == "trial_end" || reason == "year_end")) {
            toHome()
        } else {
            super.onBackPressed()
        }
    }
}
