package com.pelvitra.camview.lic

import android.content.Context
import com.pelvitra.camview.Diag
import com.pelvitra.camview.L
import org.json.JSONObject

/**
 * Point d'entrée unique du contrôle d'accès : essai, licence, Premium ou
 * Gratuit, avec le nombre de caméras et les fonctions permises.
 */
object Access {

    /** Build Play Store (toujours faux dans cette build). */
    val play: Boolean get() = false
    /** Build site (toujours faux dans cette build). */
    val site: Boolean get() = false

    /** Vrai sur la build Play ou la build site. */
    val demo: Boolean get() = play || site

    const val TRIAL_DAYS = 7

    /** Synchro de la date d'essai avec le serveur des licences.
     *
     * Au premier lancement on note la date sur la box, puis on l'envoie au
     * serveur. S'il connaît déjà cet appareil avec une date plus ancienne,
     * c'est sa date qui fait foi (une réinstallation ne redonne pas 7 jours).
     *   - réponse autre que 200 → on garde la date de la box ;
     *   - erreur réseau → on garde la date de la box et on réessaiera. */
    private const val PREFS = "lic"
    @JvmStatic @Volatile var trialSyncOn = true
    @Volatile private var trialSynced = false

    /** Horloge forcée pour les tests (null = heure système). */
    @JvmStatic @Volatile var testNow: Long? = null
    /**
     * Every time read in this object goes through here, so setting testNow also moves the trial
     * and license expiry checks.
     */
    private fun now() = testNow ?: System.currentTimeMillis()

    /** Nombre de caméras en Gratuit. */
    const val FREE_CAMS = 2

    /** Nombre de caméras en Premium. */
    const val PREMIUM_CAMS = 16

    fun trialStart(ctx: Context): Long {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var start = sp.getLong("trialStart", 0L)
        // Resets the start when nothing is stored or the stored date is over a day (86_400_000 ms)
        // ahead of now, so a clock set forward then back cannot push the trial end later.
        if (start == 0L || start > now() + 86_400_000L) {
            start = now()
            sp.edit().putLong("trialStart", start).apply()
            Diag.log("Licence : début de l'essai de $TRIAL_DAYS jours")
        }
        // Called on every trialStart, but syncTrial returns at once after the first attempt in
        // this process, unless that attempt threw.
        syncTrial(ctx, start)
        return start
    }

    /** Envoie la date d'essai au serveur une seule fois (sauf échec réseau) ;
     *  garde la date du serveur si elle est plus ancienne. */
    private fun syncTrial(ctx: Context, boxStart: Long) {
        if (!trialSyncOn || trialSynced) return
        // Set before the thread starts so calls made while the request is running do not send it
        // again.
        trialSynced = true
        val app = ctx.applicationContext
        Thread({
            try {
                val body = JSONObject()
                    .put("pkg", app.packageName)
                    .put("device", License.deviceCode(app))
                    .put("start", boxStart)
                val r = Premium.post("/v1/trial", body)
                val serverStart = r.second.optLong("start", 0L)
                // The server date is kept only if it is more than a minute (60_000 ms) earlier, so
                // the box's own date sent back does not cause a rewrite.
                if (r.first == 200 && serverStart > 0 && serverStart < boxStart - 60_000L) {
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putLong("trialStart", serverStart).apply()
                    val jours = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.FRANCE)
                        .format(java.util.Date(serverStart))
                    Diag.log("Licence : essai déjà commencé sur cet appareil le $jours " +
                            "(serveur des licences) → la réinstallation ne redonne pas 7 jours")
                } else if (r.first != 200) {
                    Diag.log("Licence : serveur de l'essai non joint (réponse ${r.first}) → date gardée sur la box")
                }
            } catch (e: Throwable) {
                Diag.log("Licence : serveur de l'essai non joint (${e.javaClass.simpleName}) → date gardée sur la box")
                // Cleared so the next trialStart call sends the request again.
                trialSynced = false   // on réessaiera au prochain passage
            }
        }, "trial-sync").start()
    }

    fun state(ctx: Context): State {
        if (play) {
            // Sans Premium ni grâce : essai Premium de 7 jours, puis Gratuit.
            if (Premium.current(ctx) != null || Premium.inGrace(ctx))
                return State(Kind.PREMIUM, PREMIUM_CAMS, false, -1, null)
            // Whole days, rounded down: 2.9 days since the start gives used 2 and left 5; from day
            // 7 on, left is 0 or less and the state is Free.
            val used = ((now() - trialStart(ctx)) / 86_400_000L).toInt()
            val left = TRIAL_DAYS - used
            if (left > 0) return State(Kind.TRIAL, PREMIUM_CAMS, false, left, null)
            // Free turns off overlay and playback; the other states keep both defaults on.
            return State(Kind.FREE, FREE_CAMS, false, 0, null, overlay = false, playback = false)
        }
        // Licence valable d'abord ; sinon essai, puis Gratuit.
        val info = License.current(ctx)
        // Only an unexpired license wins; an expired one falls through but stays in the state so
        // ended() can see it.
        if (info != null && !info.expired(now()))
            return State(Kind.LICENSED, info.cams, info.plus, info.daysLeft(now()), info)
        val used = ((now() - trialStart(ctx)) / 86_400_000L).toInt()
        val left = TRIAL_DAYS - used
        // Pas d'essai si une licence a déjà existé.
        if (left > 0 && info == null) return State(Kind.TRIAL, 10_000, true, left, null)
        return State(Kind.FREE, FREE_CAMS, false, 0, info, overlay = false, playback = false)
    }

    enum class Kind { TRIAL, LICENSED, BLOCKED, FREE, PREMIUM }

    class State(
        val kind: Kind,
        val camLimit: Int,
        val live: Boolean,
        val daysLeft: Int,
        val license: License.Info?,
        val overlay: Boolean = true,
        val playback: Boolean = true
    ) {
        val blocked get() = kind == Kind.BLOCKED
        val free get() = kind == Kind.FREE
    }

    /** Vrai quand une licence a existé mais n'est plus valable (retour en Gratuit). */
    fun ended(ctx: Context): Boolean {
        // state() goes through trialStart, which may write the start date and start the sync
        // thread.
        val st = state(ctx)
        return st.kind == Kind.FREE && st.license != null
    }

    fun label(ctx: Context): String {
        val st = state(ctx)
        return when (st.kind) {
            Kind.LICENSED -> "licence ${License.label(ctx)}"
            Kind.FREE -> st.license?.let {
                "Gratuit (2 caméras) — licence terminée le ${it.endLabel()}"
            } ?: "Gratuit (2 caméras) — essai terminé" +
                Premium.lastStatus(ctx)?.let { " · dernier contrôle : $it" }.orEmpty()
            Kind.PREMIUM -> Premium.current(ctx)
                ?.let { Premium.label(it) } ?: "Premium provisoire (serveur pas encore joint)"
            Kind.TRIAL -> (if (play) "essai Premium : " else "essai : ") +
                "${st.daysLeft} jour(s) restant(s)"
            Kind.BLOCKED -> "essai terminé, pas de licence" + when {
                License.stored(ctx) != null -> " (code présent mais non valable ici)"
                else -> ""
            }
        }
    }

    /** Libellé traduit de l'accès, pour l'utilisateur. */
    fun userLabel(ctx: Context): String {
        val st = state(ctx); val l = L
        return when (st.kind) {
            Kind.LICENSED -> {
                val end = st.license?.endLabel()
                if (end != null) l.t("Licence 1 an") + " — " + l.f("jusqu'au %s", end)
                else l.t("Licence à vie")
            }
            Kind.FREE -> l.f("Gratuit (%d caméras)", FREE_CAMS)
            Kind.PREMIUM -> {
                val info = Premium.current(ctx)
                if (info != null) {
                    if (info.lifetime) l.t("Premium à vie")
                    else l.t("Premium 1 an") + " — " +
                        l.f("jusqu'au %s", java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(java.util.Date(info.expires)))
                } else l.t("Premium (en attente de confirmation)")
            }
            Kind.TRIAL -> l.f(if (play) "Essai Premium : %d jour(s) restant(s)"
                              else "Période d'essai : %d jour(s) restant(s)", st.daysLeft)
            Kind.BLOCKED -> l.t("Période d'essai terminée")
        }
    }

    /** Remise à zéro de l'essai, de la licence et du Premium (outil de test). */
    fun testReset(ctx: Context) {
        // Only the trial prefs are cleared; trialSynced stays true, so no new sync runs in this
        // process.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()   // essai
        License.testReset()                                                             // licence
        Premium.testReset(ctx)                                                          // Premium
    }
}
