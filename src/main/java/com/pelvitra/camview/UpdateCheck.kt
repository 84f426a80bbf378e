package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Détection « sans Play Store » : compare le versionCode installé à un fichier de
 * versions publié. Invisible si rien de neuf. Anti-sollicitation :
 *   • « Ne plus afficher » → mémorisé, plus aucune vérification ;
 *   • chaque version garde son propre état d'affichage.
 * Les préférences sont locales (pas de compte). Le réseau passe par un Thread ;
 * l'affichage revient au fil principal via runOnUiThread.
 */
object UpdateCheck {

    /** Version publiée pour une édition donnée ("plus"). */
    class Release(
        val code: Int,
        val version: String,
        /** Nouveautés à afficher, déjà résolues pour la langue courante. */
        val text: String,
        /** Voie sans Play Store : page d'installation (QR) et/ou code Downloader. */
        val url: String,
        val downloader: String
    )

    private const val PREFS = "update"

    /**
     * Seam de test : si non-null, ce JSON remplace le téléchargement réseau
     * (offline) et [testNow] remplace l'horloge. Reste null en production.
     */
    @JvmStatic @Volatile var testJson: String? = null
    @JvmStatic @Volatile var testNow: Long? = null
    private fun now() = testNow ?: System.currentTimeMillis()

    /**
     * Extrait la version de [edition] pour la langue [lang]. Édition absente ou
     * JSON mal formé donne null (jamais d'exception) ; un champ absent prend sa
     * valeur par défaut.
     */
    fun parse(json: String, edition: String, lang: String): Release? {
        return runCatching {
            // A missing edition returns null from the lambda. A malformed JSON throws, and
            // getOrNull also turns that into null.
            val e = JSONObject(json).optJSONObject(edition) ?: return@runCatching null
            val txt = e.optJSONObject("text")
            // A missing "code" gives 0, which never exceeds the installed versionCode, so no
            // notice is shown.
            Release(
                code = e.optInt("code", 0),
                version = e.optString("version", ""),
                text = txt?.let {
                    // The text falls back from the requested language to "en", then to "fr", then
                    // to an empty string.
                    it.optString(lang, "").ifEmpty { it.optString("en", "") }
                        .ifEmpty { it.optString("fr", "") }
                } ?: "",
                url = e.optString("url", ""),
                downloader = e.optString("downloader", "")
            )
        }.getOrNull()
    }

    /**
     * À appeler depuis onCreate de l'Activity qui affiche la notice. Vérifie au
     * plus une fois par jour ; sinon affiche tout de suite ce qui est déjà connu.
     */
    fun check(a: Activity) {
        if ("https://updates.example/version.json".isEmpty()) return   // désactivé tant que l'URL n'est pas définie
        val p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getBoolean("off", false)) return
        // Fetch at most once per 24 h (86,400,000 ms) since the last attempt. A non-null testJson
        // skips this limit on every call.
        if (testJson != null || now() - p.getLong("checked", 0) >= 86_400_000L) {
            val appCtx = a.applicationContext
            // The worker uses the application context for the version lookup. The Activity is
            // still captured for runOnUiThread and the isFinishing check.
            Thread({
                val json = testJson ?: runCatching {
                    val c = URL("https://updates.example/version.json").openConnection() as HttpURLConnection
                    try {
                        c.connectTimeout = 6000; c.readTimeout = 6000
                        c.setRequestProperty("User-Agent", "GraviCam/" + myVersion(appCtx).second)
                        // Any status other than 200 yields null. The body is cut to 20,000
                        // characters before being stored.
                        if (c.responseCode == 200) c.inputStream.bufferedReader().readText().take(20_000) else null
                    } finally { c.disconnect() }
                }.getOrNull()
                // On horodate la tentative même si elle échoue : on ne réessaie pas
                // toutes les secondes quand le réseau manque. Si elle a réussi, on
                // garde le fichier et on affiche ; sinon on affiche ce qui est en cache.
                p.edit().putLong("checked", now()).apply()
                // A failed fetch leaves the previously cached file in place, so pending still
                // works from it.
                json?.let { p.edit().putString("json", it).apply() }
                    ?: Diag.log("Mise à jour : fichier des versions non joint")
                a.runOnUiThread {
                    // Activity fermée pendant le téléchargement :
                    // ne pas ajouter une vue à une fenêtre déjà fermée.
                    if (!a.isFinishing) pending(a)
                }
            }, "update-check").start()
        } else pending(a)
    }

    // -------------------------------------------------------------------------

    /** versionCode + versionName de cette installation. */
    private fun myVersion(ctx: Context): Pair<Int, String> = runCatching {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // versionCode is the deprecated int field. A null versionName becomes an empty string.
        @Suppress("DEPRECATION") Pair(pi.versionCode, pi.versionName ?: "")
    }.getOrDefault(Pair(0, ""))

    private fun pending(a: Activity) {
        val p = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = p.getString("json", null) ?: return          // rien de connu encore
        val r = parse(json, "plus", L.lang) ?: return            // édition absente
        val (mine, _) = myVersion(a)
        if (r.code <= mine) return                               // à jour
        // The state is kept per release code: 0 means never shown, 1 means shown once, and 2 means
        // it is never shown again.
        val st = p.getInt("st_${r.code}", 0)
        if (st == 2) return                                      // déjà montrée deux fois : définitif
        // In state 1, a missing "later" key reads as Long.MAX_VALUE, so the notice stays hidden
        // until a real date is stored.
        if (st == 1 && now() < p.getLong("later_${r.code}", Long.MAX_VALUE)) return

        // Keeps only the host, for example "updates.example".
        val site = "https://updates.example/activate".removePrefix("https://").substringBefore('/')
        Notice.show(a, "⬆",
            L.f("Nouvelle version %s disponible", r.version),
            (if (r.text.isNotEmpty()) r.text + " " else "") + L.f("Téléchargez-la sur %s (votre licence et vos caméras sont gardées).", site),
            listOf(
                Notice.Action(L.t("Voir comment"), primary = true) { how(a, r) },
                Notice.Action(L.t("Plus tard")) {
                    // st holds the state read before display: after a first display the notice
                    // comes back in 30 days (state 1); after the second it is never shown again.
                    p.edit().putInt("st_${r.code}", if (st == 0) 1 else 2)
                        .putLong("later_${r.code}", now() + 30 * 24 * 3600000L)
                        .apply()
                },
                Notice.Action(L.t("Ne plus afficher")) {
                    p.edit().putBoolean("off", true).apply()
                }
            )
        ) ?: return
        // Bandeau réellement vu : on mémorise cette apparition.
        p.edit().putInt("st_${r.code}", if (st == 0) 1 else 2).apply()
        // After a first display with no date stored, the date is pinned to Long.MAX_VALUE.
        if (st == 0 && p.getLong("later_${r.code}", 0) == 0L) {
            p.edit().putLong("later_${r.code}", Long.MAX_VALUE).apply()
        }
    }

    /** Deux façons d'installer, sans trancher. */
    private fun how(a: Activity, r: Release) {
        val dp = a.resources.displayMetrics.density
        val body = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding((24 * dp).toInt(), (8 * dp).toInt(), (24 * dp).toInt(), 0)
            // The QR code appears only when a URL exists. It is a 200 dp square, for example 400
            // px at density 2.
            if (r.url.isNotEmpty()) addView(ImageView(a).apply { setImageBitmap(Img.qr(r.url, (200 * dp).toInt())) },
                LinearLayout.LayoutParams((200 * dp).toInt(), (200 * dp).toInt()))
            addView(TextView(a).apply {
                text = buildString {
                    if (r.downloader.isNotEmpty()) append(L.f("Sur la box : appli Downloader, code %s.", r.downloader)).append("\n")
                    if (r.url.isNotEmpty()) append(L.t("Ou scannez le QR code et ouvrez le fichier sur la box.")).append("\n").append(r.url).append("\n")
                    append(L.t("Installez par-dessus GraviCam, sans la désinstaller : votre licence et vos caméras sont gardées."))
                }
                setTextColor(0xFFF2F2F7.toInt()); textSize = 15f
                setPadding(0, (12 * dp).toInt(), 0, 0)
            })
        }
        AlertDialog.Builder(a, R.style.CamDialog)
            .setTitle(L.f("Nouvelle version %s disponible", r.version))
            .setView(body).setPositiveButton(L.t("Fermer"), null).show()
    }
}
