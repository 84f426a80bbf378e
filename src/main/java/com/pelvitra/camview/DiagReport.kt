/*
 * Assembles a plain-text diagnostic report from many app subsystems and delivers it in one of
 * three ways. build reads device, capability, settings, alert, event, profile and camera state
 * plus the log into one StringBuilder, and passes the whole text through Diag.redact before
 * returning it. Sections that can throw are wrapped in runCatching, so one failing source loses
 * only its own lines. save and sendTelegram each call build again under a fileName stamp. choose
 * offers the options and runs save or sendTelegram on a worker thread, posting results back
 * through a main-looper Handler.
 */
package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.os.Build
import com.pelvitra.camview.cap.BoxCaps
import com.pelvitra.camview.events.Clips
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.lic.LicenseSignature

/**
 * Rapport de diagnostic : l'état du moment (appareil, capacités, réglages,
 * profils, caméras, événements) plus le journal. Nom daté
 * (gravicam-diag-AAAAMMJJ-HHMM.txt) ; envoyé par QR code, enregistré sur la
 * clé USB / Téléchargements, ou envoyé sur Telegram.
 */
object DiagReport {

    /**
     * The name is only precise to the minute, so two reports saved in the same minute get the same
     * name and writeBytes in save replaces the earlier file. Locale.US keeps the digits ASCII
     * whatever the device language.
     */
    fun fileName(): String {
        val ts = java.text.SimpleDateFormat("yyyyMMdd-HHmm", java.util.Locale.US)
            .format(java.util.Date())
        return "gravicam-diag-$ts.txt"
    }

    fun build(ctx: Context): String {
        val sb = StringBuilder()
        // A failed package lookup throws, and runCatching turns that into "?" instead of aborting
        // the report.
        val ver = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrDefault("?")

        sb.appendLine("GraviCam — rapport de diagnostic")
        sb.appendLine("========================================")
        // A local helper that writes one "key : value" line. A null value prints as "—", so the
        // key still appears.
        fun line(k: String, v: Any?) = sb.appendLine("$k : ${v ?: "—"}")
        line("Date", java.text.SimpleDateFormat(
            "dd/MM/yyyy HH:mm:ss", java.util.Locale.FRANCE).format(java.util.Date()))
        line("Version", "$ver (${Edition.NAME})")
        line("Signature", LicenseSignature.signature(ctx))
        line("Fiche apprise", com.pelvitra.camview.profile.Learned.label())
        line("Flux principal refusé (retenu)",
            com.pelvitra.camview.profile.MainRefused.label(ctx))
        line("Flux principal refusé par la caméra",
            Clips.refusedLabel(ctx))
        // The HDMI line is written only when the box exposes TV inputs. In the "non" case, the
        // parenthetical is added only when inTilesDefault is also false.
        if (TvInputs.all(ctx).isNotEmpty()) {
            line("Entrées HDMI dans les cases (accueil, mosaïque)",
                if (TvInputs.inTiles(ctx)) "oui" else buildString {
                    append("non : rangée des sources seulement")
                    if (!TvInputs.inTilesDefault(ctx))
                        append(" (TV qui n'affiche pas l'HDMI dans une case)")
                })
        }
        line("Certification", com.pelvitra.camview.profile.Trust.get(ctx).label())
        line("Sortie HDR", com.pelvitra.camview.profile.Trust.hdrLabel(ctx))
        line("Sortie HDMI", DisplayWatch.current(ctx))
        line("Licence", "${Access.label(ctx)} · appareil ${com.pelvitra.camview.lic.License.deviceCode(ctx)}")
        line("Appareil", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        line("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        // L'écran : taille réelle et densité disent vite si l'interface
        // "grossit" (densité haute, texte forcé).
        val dm = ctx.resources.displayMetrics
        line("Écran", "${dm.widthPixels}×${dm.heightPixels} px · densité " +
            "${dm.densityDpi} dpi · texte ×${ctx.resources.configuration.fontScale}")
        line("Sortie TV", ScreenInfo.get(ctx).toString())
        // La capacité réelle de la box : puce, mémoire, décodeurs, test réel.
        runCatching {
            // Any exception in this block stops the remaining capability lines, decoder budget
            // included, and adds one "Capacité : erreur" line instead. Lines already appended stay
            // in the report.
            val c = BoxCaps.info(ctx)
            line("Puce", c.soc)
            line("Mémoire", "${c.ramMb} Mo (libre ${c.freeMb} Mo)"
                + if (c.lowRam) " · mémoire faible" else "")
            fun codec(s: BoxCaps.Codec?) =
                s?.let { "${it.name} · ${it.maxW}×${it.maxH} · ${it.pxRate / 1_000_000} Mpx/s" }
            line("Décodeur H.264", codec(c.h264))
            line("Décodeur H.265", codec(c.h265))
            line("Décodeurs simultanés (annoncé)", c.instances)
            val m = BoxCaps.measured(ctx)
            // m.at is formatted as epoch milliseconds. Each stop cause gets its own indented line,
            // and only when its string is non-empty.
            line("Test réel", if (m == null) "pas encore fait" else
                "${m.sub} vidéos légères" +
                (if (m.subCapped) " (toutes)" else "") +
                " · ${m.main} HD ${m.mainLabel} · le " +
                java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.FRANCE)
                    .format(java.util.Date(m.at)) +
                // La cause de l'arrêt, quand la mesure en a retenu une.
                (if (m.subStop.isNotEmpty()) "\n   arrêt (vidéos légères) : ${m.subStop}" else "") +
                (if (m.mainStop.isNotEmpty()) "\n   arrêt (HD) : ${m.mainStop}" else ""))
            line("Vidéos en direct autorisées",
                DecoderBudget.max(ctx))
        }.onFailure { line("Capacité", "erreur : ${it.message}") }
        val settings = AppSettings.load(ctx)
        // 1 and 2 are the only explicit modes. Any other stored value, 0 included, is reported as
        // "automatique".
        line("Flux mosaïque", when (settings.streamMode) {
            1 -> "secondaire"
            2 -> "principal"
            else -> "automatique"
        })
        // Prints the requested engine, then after the arrow the label that VideoTextureView
        // reports for the engine actually in use.
        line("Moteur d'affichage vidéo", "${when (settings.videoEngine) {
            1 -> "Texture"
            2 -> "Surface"
            3 -> "Moteur 3 (mosaïque GL)"
            else -> "automatique"
        }} → ${VideoTextureView.engineLabel()} (Android ${Build.VERSION.SDK_INT})")
        // There is no onFailure here, so an exception simply omits the line.
        runCatching { line("Optimisation des sous-flux", com.pelvitra.camview.cap.StreamTuner.status(ctx)) }
        line("Interface web",
            if (com.pelvitra.camview.web.WebHost.running)
                "active (port ${com.pelvitra.camview.web.WebHost.port})" else "arrêtée")
        // État des alertes, SANS le secret (seulement lié ou non).
        runCatching {
            // Only booleans about the alert setup are printed here, never the Telegram token or
            // chat.
            val ap = com.pelvitra.camview.events.AlertPrefs.load(ctx)
            line("Alertes", (if (ap.enabled) "activées" else "désactivées") +
                " · ${if (ap.away) "Armé" else "Présent"}" +
                " · Telegram ${if (ap.telegramReady) "lié" else "non lié"}")
        }
        // Historique des événements : aujourd'hui, hier, en tout, le dernier
        // et le plus long regroupement. Les coupures de caméra (OFFLINE) ne
        // sont pas comptées parmi les événements.
        runCatching {
            // The first entry of this filtered list is reported as "dernier", so that label relies
            // on the order EventLog.all returns.
            val log = com.pelvitra.camview.events.EventLog.all(ctx)
                .filter { it.kindNow != com.pelvitra.camview.events.EvKind.OFFLINE }
            // Local midnight in the default time zone is the lower bound for "aujourd'hui".
            val startToday = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            }.timeInMillis
            // Yesterday is the fixed 86_400_000 ms window just before today's midnight.
            val startYesterday = startToday - 86_400_000L
            val fmt = java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.US)
            fun count(list: List<com.pelvitra.camview.events.EventEntry>) =
                "${list.size} (${list.sumOf { it.count }} détections)"
            val days = buildString {
                append("aujourd'hui ${count(log.filter { it.time >= startToday })}")
                append(" · hier ${count(log.filter {
                    it.time >= startYesterday && it.time < startToday })}")
                append(" · en tout ${log.size}")
                log.firstOrNull()?.let {
                    append(" · dernier : ${fmt.format(java.util.Date(it.time))} → ${fmt.format(java.util.Date(it.last))}")
                    append(" ×${it.count} (${it.camName})")
                }
                // The span is last minus time, in whole minutes by integer division. For example,
                // 150_000 ms prints "2 min".
                log.maxByOrNull { it.last - it.time }?.let {
                    append(" · plus long regroupement : ${(it.last - it.time) / 60000} min (${it.camName}, début ${fmt.format(java.util.Date(it.time))})")
                }
            }
            line("Événements", days)
        }
        line("Chaînes TV", com.pelvitra.camview.tv.TvStore.channels(ctx).size)
        // Les formats que cette box sait lire.
        runCatching {
            // The header is written before diagLines runs, so if diagLines throws, the header can
            // remain with no lines under it.
            sb.appendLine()
            sb.appendLine("Lecture TV (formats de cette box)")
            TvSetup.diagLines(ctx).forEach {
                sb.append("  ").appendLine(it)
            }
        }

        // This load is outside any runCatching, so an exception here leaves build without a
        // report.
        val cams = CameraStore.load(ctx)

        // Profils — mesures de la box, puis plan d'affichage et flux.
        // Une erreur arrête la section entière.
        runCatching {
            sb.appendLine()
            sb.appendLine("Profils (mesures)")
            sb.appendLine("-----------------")
            // A null profile means the bench has not been run, and the hint line is written
            // instead.
            val bp = com.pelvitra.camview.profile.BoxProfile.load(ctx)
            sb.appendLine("Box :")
            if (bp == null) sb.appendLine("  banc d'essai pas encore fait (Capacité → Analyser la box)")
            else bp.diagLines().forEach { sb.append("  ").appendLine(it) }

            // Plan d'affichage de l'assistant d'installation : limite de vues
            // et capacité matérielle (576p/4K) / logicielle.
            val plan = ctx.getSharedPreferences("displayplan", Context.MODE_PRIVATE)
            sb.append("Plan d'affichage : ")
            // The "at" date is read only when "done" is true. Otherwise it would format epoch 0.
            if (plan.getBoolean("done", false)) {
                val at = java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.FRANCE)
                    .format(java.util.Date(plan.getLong("at", 0)))
                val maxV = BoxCaps.maxView(ctx)
                // A maxView of 0 is shown as no limit ("toutes").
                sb.append("fait le $at · vues jusqu'à ${if (maxV == 0) "toutes" else "$maxV cases"} · ")
                val lc = com.pelvitra.camview.profile.DisplayPlan.capacity(ctx)
                sb.appendLine("matériel ${lc.hw576} (4K ${lc.hw4k}) · logiciel H.264 ${lc.swAvc} / H.265 ${lc.swHevc} — ${lc.source}")
            } else {
                sb.appendLine("pas encore fait (assistant d'installation)")
            }
            // init runs before diagLines on every build.
            com.pelvitra.camview.profile.StreamProfiles.init(ctx)
            com.pelvitra.camview.profile.StreamProfiles.diagLines().forEach { sb.appendLine(it) }
        }.onFailure { sb.appendLine("Profils : erreur ${it.message}") }

        sb.appendLine()
        sb.appendLine("Caméras (${cams.size})")
        cams.forEachIndexed { i, c ->
            sb.append("  ${i + 1}. ${c.name} · ${c.brand.label} · ")
            sb.append(c.host.ifBlank { "URL personnalisée" })
            sb.append(" · canal ${c.channel}")
            // Health is looked up by camera id. A camera with no entry gets no status suffix.
            val hs = com.pelvitra.camview.events.HealthStore.states[c.id]
            if (hs != null) sb.append(
                if (hs.online) " · en ligne (${hs.latencyMs} ms)" else " · HORS LIGNE")
            sb.appendLine()
        }

        // The section also appears after measuring stops, as long as history still holds lines.
        if (Mesure.on || Mesure.history.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("Mode mesure (toutes les 10 s)")
            sb.appendLine("-----------------------------")
            sb.appendLine("Maintenant : ${Mesure.summary(live = true)}")
            // Locking the history list while iterating keeps writers that lock the same list from
            // changing it mid-loop.
            synchronized(Mesure.history) {
                Mesure.history.forEach { sb.appendLine(it) }
            }
        }

        sb.appendLine()
        sb.appendLine("Journal")
        sb.appendLine("-------")
        // The log is appended last, so the redaction pass below also covers it.
        sb.appendLine(Diag.text())
        // Le rapport peut quitter la box (QR, Telegram) : il passe par
        // Diag.redact avant d'être rendu.
        return Diag.redact(sb.toString())
    }

    /**
     * Enregistre le rapport sur la clé USB et dans Téléchargements. Retourne la
     * liste des endroits écrits (vide → rien n'a marché, à dire à l'usager).
     */
    fun save(ctx: Context): List<String> {
        val name = fileName()
        // The report is built once, and every destination gets the same bytes.
        val bytes = build(ctx).toByteArray(Charsets.UTF_8)
        val where = mutableListOf<String>()
        // Each USB directory is tried on its own. A failing one is skipped, and a successful one
        // adds its absolute path.
        Clips.usbDirs(ctx).forEach { dir ->
            runCatching {
                java.io.File(dir, name).writeBytes(bytes)
                where += "USB : ${java.io.File(dir, name).absolutePath}"
            }
        }
        // Téléchargements (Android 10 et plus).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // An exception here is swallowed. A false return also adds nothing to where.
            runCatching {
                if (DiagDownloadsApi26.save(ctx, name, bytes))
                    where += "Téléchargements (Download) : $name"
            }
        }
        // Secours : dossier propre à l'app (externe, sinon interne).
        if (where.isEmpty()) {
            runCatching {
                val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
                java.io.File(dir, name).writeBytes(bytes)
                where += java.io.File(dir, name).absolutePath
            }
        }
        // An empty list is logged as "échec".
        Diag.log("Rapport de diagnostic enregistré : " +
            (where.joinToString(" ; ").ifBlank { "échec" }))
        return where
    }

    /**
     * Envoie le rapport en document sur Telegram. Retourne null si l'envoi a
     * réussi, sinon le message d'erreur pour le toast.
     */
    fun sendTelegram(ctx: Context): String? {
        val prefs = com.pelvitra.camview.events.AlertPrefs.load(ctx)
        // The check happens before build, so no report is generated when Telegram is not linked.
        if (!prefs.telegramReady)
            return L.t("Telegram n'est pas lié")
        val token = prefs.tgToken
        val chat = prefs.tgChat
        val name = fileName()
        val bytes = build(ctx).toByteArray(Charsets.UTF_8)
        // Telegram.sendDocument's result is returned as is: null on success, otherwise the error
        // text for the toast.
        return com.pelvitra.camview.events.Telegram.sendDocument(
            token, chat, name, bytes,
            "GraviCam · ${L.t("Journal de diagnostic")} · " +
                "${Build.MANUFACTURER} ${Build.MODEL}".trim())
    }

    /**
     * Propose d'envoyer le rapport par QR code, de l'enregistrer, ou de
     * l'envoyer sur Telegram quand Telegram est lié.
     */
    fun choose(activity: Activity) {
        val ap = com.pelvitra.camview.events.AlertPrefs.load(activity)
        // The option order fixes the indices: 0 is QR, 1 is save, and 2 is Telegram, present only
        // when it is linked. The click handler relies on this order.
        val options = buildList {
            add(L.t("Envoyer par téléphone (QR code)"))
            add(L.t("Enregistrer (clé USB / Téléchargements)"))
            if (ap.telegramReady) add(L.t("Envoyer sur Telegram"))
        }
        android.app.AlertDialog.Builder(activity, R.style.CamDialog)
            .setTitle(L.t("Sauvegarder le journal"))
            .setItems(options.toTypedArray()) { _, which ->
                if (which == 0) {
                    // The QR option runs directly on the UI thread, with no worker thread.
                    shareQr(activity)
                } else {
                    // Toasts and dialogs must be shown on the main thread, so results are posted
                    // through this Handler.
                    val ui = android.os.Handler(android.os.Looper.getMainLooper())
                    Thread {
                        // Écriture et réseau : hors du fil UI.
                        if (which == 1) {
                            // Any index other than 0 and 1 can only be the Telegram entry, which
                            // exists only when it was linked at menu time.
                            val where = save(activity)
                            ui.post {
                                if (where.isEmpty()) android.widget.Toast.makeText(activity,
                                    L.t("Enregistrement impossible"),
                                    android.widget.Toast.LENGTH_LONG).show()
                                else android.app.AlertDialog.Builder(activity, R.style.CamDialog)
                                    .setTitle(L.t("Journal enregistré"))
                                    .setMessage(where.joinToString("\n\n"))
                                    .setPositiveButton(L.t("OK"), null).show()
                            }
                        } else {
                            val err = sendTelegram(activity)
                            ui.post {
                                android.widget.Toast.makeText(activity,
                                    if (err == null) L.t("Journal envoyé sur Telegram")
                                    else L.t("Échec de l'envoi") + " : " + err,
                                    android.widget.Toast.LENGTH_LONG).show()
                            }
                        }
                    }.start()
                }
            }
            .setNegativeButton(L.t("Annuler"), null).showTv()
    }
}
