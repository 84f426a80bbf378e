package com.pelvitra.camview

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextClock
import android.widget.TextView
import android.widget.Toast

import com.pelvitra.camview.events.Veille
import com.pelvitra.camview.profile.DisplayPlan
import com.pelvitra.camview.tv.Channel
import com.pelvitra.camview.tv.GuideLoader
import com.pelvitra.camview.tv.Programme
import com.pelvitra.camview.tv.TvPlayer
import com.pelvitra.camview.tv.TvSource
import com.pelvitra.camview.tv.TvStore
import com.pelvitra.camview.tv.Xtream

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Écran TV piloté à la télécommande :
 *  - mode PLAY : la vidéo plein écran ;
 *  - mode LIST : panneau catégories + chaînes à gauche ;
 *  - mode GUIDE : menu latéral, liste des chaînes, vidéo en vignette avec l'aperçu du programme ;
 *  - mode PROG : page détaillée du programme d'une chaîne.
 */
class TvActivity : BaseActivity(), HasMainMenu {

    private enum class Mode { PLAY, LIST, GUIDE, PROG }
    private var mode = Mode.PLAY

    private lateinit var root: FrameLayout
    private lateinit var videoBox: FrameLayout
    private lateinit var video: VideoTextureView
    private lateinit var status: TextView
    private lateinit var panel: ChannelPanel
    private lateinit var info: LinearLayout
    private lateinit var infoLogo: ImageView
    private lateinit var infoTitle: TextView
    private lateinit var infoSub: TextView
    private lateinit var infoEpg: TextView
    private lateinit var nav: SideNav
    private lateinit var guideTop: TextView
    private lateinit var prevBox: LinearLayout
    private lateinit var prevTitle: TextView
    private lateinit var prevNow: TextView
    private lateinit var prevDesc: TextView
    private lateinit var prevNext: TextView
    private lateinit var numView: TextView
    private lateinit var clock: TextClock
    private lateinit var prog: ProgramPage
    private lateinit var guideBg: View

    private var player: TvPlayer? = null
    private var all: List<Channel> = emptyList()
    private var pick = false
    private var playingId: String? = null
    // Variante légère jouée à la place de la chaîne (petite box) ; null = la chaîne elle-même.
    private var playingVariant: Channel? = null
    // Chaînes pour lesquelles l'utilisateur a demandé la 4K.
    private val want4k = HashSet<String>()
    private val hintShown = HashSet<String>()   // toast « version FHD choisie » : une fois par chaîne
    private var startedOnce = false            // 1er atterrissage fait (les retours repartent sur la chaîne jouée)
    private var progFromList = false           // la page programme s'est ouverte depuis le panneau liste
    private var gateShown = false              // dialogue « ajoutez d'abord une caméra » déjà montré

    private lateinit var camCol: TvCamColumn
    private var colHiddenByVeille = false
    /**
     * Several standby changes within 400 ms lead to a single applyCamCol.
     */
    private val veilleListener: () -> Unit = {
        handler.removeCallbacks(veilleRun); handler.postDelayed(veilleRun, 400)   // debounce
    }
    private val veilleRun = Runnable { if (!isFinishing) applyCamCol() }

    private var okMenu = false              // OK maintenu → menu de la chaîne (pas la liste)
    private var digits = ""                 // saisie numérique pour zapper (télécommande)
    private val handler = Handler(Looper.getMainLooper())
    private val hideInfo = Runnable { info.visibility = View.GONE }
    // EPG court (Xtream) par chaîne, quand le guide complet ne la couvre pas.
    private val epgCache = HashMap<String, Pair<Long, List<Programme>>>()   // id → (ts, liste EPG)
    private val epgPending = HashSet<String>()                               // ids en cours de requête
    private val epgPool = Executors.newFixedThreadPool(2)
    private val refreshRows = Runnable { if (::panel.isInitialized) panel.refreshRows() }
    /**
     * Locale.US keeps the digits Latin whatever the interface language.
     */
    private val hm = SimpleDateFormat("HH:mm", Locale.US)

    private var adoptedTune = false   // le lecteur a été repris avec un flux déjà en cours
    private var firstTune = true      // premier tune depuis onStart : rideau noir

    // Rideau de fondu au-dessus de la vidéo.
    private lateinit var cover: FrameLayout
    private val spinnerRun = Runnable {
        cover.visibility = View.VISIBLE; cover.alpha = 1f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        pick = intent.getBooleanExtra(EXTRA_PICK, false)
        buildUi()
        L.apply(this)
    }

    override fun onStart() {
        super.onStart()
        onScreen = true
        // The callback may be called off the main thread, so the volume is set on the UI thread.
        alertMute = { m -> runOnUiThread { player?.volume = if (m) 0f else 1f } }
        Veille.listeners.add(veilleListener); applyCamCol()
        // La TV par Internet ne s'ouvre qu'avec au moins une caméra enregistrée.
        if (!TvGate.ok(this)) {
            Diag.log("TV : aucune vraie caméra enregistrée → la TV par Internet ne s'ouvre pas (GraviCam+ affiche la TV à côté des caméras)")
            status.text = L.t("Ajoutez d'abord une caméra"); status.visibility = View.VISIBLE
            if (!gateShown) {
                gateShown = true
                AlertDialog.Builder(this, R.style.CamDialog)
                    .setTitle(L.t("Ajoutez d'abord une caméra"))
                    .setMessage(L.t(
                        "GraviCam+ affiche la TV à côté de vos caméras, pour ne jamais perdre de vue " +
                        "votre maison ou votre magasin. La TV s'active dès qu'une caméra est enregistrée.\n\n" +
                        "Sources de la TV : l'entrée HDMI de la TV (votre récepteur), ou un lien de flux " +
                        "fourni par vous (sources légales uniquement)."))
                    .setPositiveButton(L.t("Ajouter une caméra")) { _, _ ->
                        startActivity(Intent(this, ScanActivity::class.java)); finish()
                    }
                    .setNegativeButton(L.t("Retour")) { _, _ -> finish() }
                    .setOnCancelListener { finish() }
                    .show()
            }
            // This returns before the channels are loaded, so no player exists and back uses the
            // default behaviour.
            return
        }
        all = TvStore.channels(this)
        if (all.isEmpty()) {
            status.text = L.t(if (TvStore.source(this).configured)
                "La liste des chaînes est vide. Paramètres → Télévision → Mettre à jour la liste."
            else "Aucune source TV configurée.\nParamètres → Télévision (lien M3U ou compte Xtream),\nou depuis le téléphone : QR code de l'écran Paramètres.")
            status.visibility = View.VISIBLE
            return
        }
        // Retour dans le lecteur (hors sélecteur) : reprise de la dernière chaîne regardée, extras ignorés.
        val resume = !pick && startedOnce
        // Start channel priority: the requested extra (not on resume), then the channel playing
        // before, then the last saved channel, then the first visible channel.
        val startCh = (if (resume) null else TvStore.byId(this, intent.getStringExtra(EXTRA_CHANNEL)))
            ?: TvStore.byId(this, playingId) ?: TvStore.lastChannel(this) ?: TvStore.visibleChannels(this).firstOrNull()
        // Ouverture directe sur le guide : au premier atterrissage seulement.
        val openGuide = !resume && intent.getBooleanExtra(EXTRA_GUIDE, false)
        // Outside picker mode the extras are consumed, so a later onStart resumes the playing
        // channel instead of reopening the requested one or the guide.
        if (!pick) { startedOnce = true; intent.removeExtra(EXTRA_CHANNEL); intent.removeExtra(EXTRA_GUIDE) }
        if (resume) Diag.log("TV : retour dans le lecteur → reprise de la dernière chaîne regardée « ${startCh?.name ?: "?"} »")
        panel.playingId = startCh?.id
        // In picker mode no player is created, so player stays null. onBackPressed then falls back
        // to the default back.
        if (pick) { setMode(Mode.LIST); return }
        // Petite box : la version légère de la chaîne, sauf si la 4K a été demandée.
        val light = if (startCh != null && startCh.id !in want4k && DisplayPlan.smallBox(this))
            TvStore.lightVariant(this, startCh) else null
        val startName = (light ?: startCh)?.name
        // The player is adopted only when a player already runs the same stream name. adoptedTune
        // lets tune skip restarting it.
        val adopted = startName?.let { TvPlayer.adopt(video, status, it) }
        adoptedTune = adopted != null
        player = (adopted ?: TvPlayer(video, status)).apply {
            volume = 1f
            // Première image affichée : le rideau s'efface en fondu.
            setOnPlaying { playing ->
                if (playing) {
                    GuideLoader.release()        // les préchargements du guide reprennent
                    handler.removeCallbacks(spinnerRun)
                    cover.animate().alpha(0f).setDuration(200)
                        .withEndAction { cover.visibility = View.GONE }.start()
                }
            }
        }
        // This is reset on every onStart, so returning to the screen shows the black curtain again
        // rather than the spinner.
        firstTune = true
        if (startCh != null) tune(startCh, false)
        startGuide(startCh)
        setMode(if (openGuide) Mode.GUIDE else Mode.PLAY)
    }

    override fun onStop() {
        onScreen = false
        Veille.listeners.remove(veilleListener)
        GuideLoader.onLoaded = null
        GuideLoader.stop()
        GuideLoader.release()
        alertMute = null
        camCol.stop()
        player?.release(); player = null
        // Every pending runnable is dropped: recents, autoplay, digit jump, info hide, spinner and
        // debounces.
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    /**
     * The pool is shut down only here, not in onStop, so EPG requests keep working across stop and
     * start.
     */
    override fun onDestroy() { epgPool.shutdownNow(); camCol.release(); super.onDestroy() }

    /** Colonne des caméras : toujours masquée et arrêtée ici. */
    private fun applyCamCol() {
        if (!::camCol.isInitialized) return
        colHiddenByVeille = Veille.overTv(this)
        camCol.view.visibility = View.GONE
        camCol.stop()
    }

    private fun setMode(m: Mode) {
        mode = m
        applyCamCol()
        val dm = resources.displayMetrics
        val guide = m == Mode.GUIDE
        val vis = if (guide) View.VISIBLE else View.GONE
        // Hors page programme : elle se ferme et plus aucune ouverture n'est attendue.
        if (m != Mode.PROG) { prog.close(); progWanted = null }
        showClock()
        handler.removeCallbacks(autoPlayRun)   // changement de mode → plus de lecture automatique en attente
        guideBg.visibility = vis
        nav.visibility = vis
        guideTop.visibility = vis
        prevBox.visibility = vis
        // On a 1920 px wide screen: tvW = 691 px and tvH = 691 * 9 / 16 = 388 px (16:9 thumbnail).
        val navW = dp(56); val tvW = (dm.widthPixels * 0.36f).toInt(); val tvH = tvW * 9 / 16
        if (guide) {
            info.visibility = View.GONE
            videoBox.layoutParams = FrameLayout.LayoutParams(tvW, tvH, Gravity.TOP or Gravity.END).apply { setMargins(0, dp(24), dp(28), 0) }
            prevBox.layoutParams = FrameLayout.LayoutParams(tvW, WRAP_CONTENT, Gravity.TOP or Gravity.END)
                .apply { setMargins(0, dp(24) + tvH + dp(14), dp(28), 0) }
            panel.guide = true
            // The list fills the width left between the 56 dp side menu and the thumbnail, minus
            // 36 dp of margins.
            panel.layoutParams = FrameLayout.LayoutParams(dm.widthPixels - navW - tvW - dp(36), MATCH_PARENT, Gravity.START).apply { marginStart = navW }
            guideTop.text = SimpleDateFormat("EEE d MMM, HH:mm", L.locale).format(Date())
            if (!panel.isOpen()) panel.open() else panel.focusChannels()
            panel.selectedChannel()?.let { preview(it) }
        } else {
            videoBox.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            panel.guide = false
            panel.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.START)
            if (m == Mode.LIST) { info.visibility = View.GONE; if (!panel.isOpen()) panel.open() else panel.focusChannels() }
            else panel.close()
            if (m == Mode.PROG) info.visibility = View.GONE
        }
        panel.refreshRows()
    }

    /** Horloge visible (si activée dans les réglages) en modes liste et regard. */
    private fun showClock() {
        val on = TvStore.showClock(this) && (mode == Mode.LIST || mode == Mode.PLAY)
        clock.visibility = if (on) View.VISIBLE else View.GONE
    }

    /** Lance la chaîne [c].
     *  @param banner true = bandeau d'infos en mode regard. */
    private fun tune(c: Channel, banner: Boolean = true) {
        playingId = c.id
        panel.playingId = c.id
        TvStore.setLastChannel(this, c.id)
        // Chaîne regardée au moins 10 s → ajoutée aux récentes.
        handler.postDelayed({ if (!isFinishing && playingId == c.id) Recents.add(this, true, c.id) }, 10000)
        // Rideau noir au premier tune ; aux zaps suivants, spinner seulement si le démarrage dépasse 1,5 s.
        cover.animate().cancel(); handler.removeCallbacks(spinnerRun)
        if (firstTune) {
            firstTune = false
            cover.setBackgroundColor(0xFF000000.toInt()); cover.alpha = 1f; cover.visibility = View.VISIBLE
        } else {
            // With a transparent background, spinnerRun shows only the spinner over the last
            // frame, and only if the start takes longer than 1.5 s.
            cover.setBackgroundColor(0); cover.visibility = View.GONE
            handler.postDelayed(spinnerRun, 1500)
        }
        // Les préchargements du guide attendent que ce flux démarre.
        if (player != null) GuideLoader.hold()
        // Petite box : la version légère de la chaîne, sauf si la 4K a été demandée.
        playingVariant = if (c.id !in want4k && DisplayPlan.smallBox(this)) TvStore.lightVariant(this, c) else null
        playingVariant?.let { lv ->
            Diag.log("TV « ${c.name} » : petite box (${DisplayPlan.totalMb(this)} Mo) → version \u00ab ${lv.name} \u00bb (4K au choix)")
            // HashSet.add is false for an id already present, so the toast shows once per channel
            // for the life of this activity.
            if (hintShown.add(c.id))
                Toast.makeText(this, L.t("Version FHD choisie : cette TV a peu de mémoire et la 4K peut faire couper l'appli. Pour la 4K : OK maintenu › Qualité."), Toast.LENGTH_LONG).show()
        }
        val playCh = playingVariant ?: c
        // Flux repris déjà affiché sur cette chaîne : rien à relancer.
        if (adoptedTune && player?.channelName == playCh.name && player?.showing == true) {
            adoptedTune = false; cover.visibility = View.GONE
        } else { adoptedTune = false; player?.play(playCh.urls, playCh.name) }
        if (banner && mode == Mode.PLAY) showInfo(c)
        if (mode == Mode.GUIDE) preview(c)
    }

    /** Zap suivant (+1) / précédent (-1) dans la catégorie courante de la liste. */
    private fun zap(delta: Int) {
        val list = panel.zapList()
        if (list.isEmpty()) return
        val i = list.indexOfFirst { it.id == playingId }
        val cur = if (i < 0) 0 else i
        // The wrap keeps the index in range both ways. With 5 channels, cur 0 and delta -1 gives
        // (0 - 1 + 5) % 5 = 4, the last channel. When the playing channel is not in the list,
        // counting starts from index 0.
        tune(list[(cur + delta + list.size) % list.size])
    }

    private fun jumpToNumber() {
        // Leading zeros vanish in toIntOrNull ("0012" → 12). If digits is empty or not a number, n
        // is null and no channel matches.
        val n = digits.toIntOrNull(); digits = ""; numView.visibility = View.GONE
        val target = all.firstOrNull { it.num == n }
        if (target == null) { Toast.makeText(this, L.t("Numéro inconnu"), Toast.LENGTH_SHORT).show(); return }
        if (mode != Mode.PLAY) setMode(Mode.PLAY)
        tune(target)
    }

    private fun showInfo(c: Channel) {
        // A number of 0 or less means the channel has none, so only the name is shown.
        infoTitle.text = (if (c.num > 0) "${c.num}  " else "") + c.name
        infoSub.text = c.group
        val h = nowNextOf(c)
        infoEpg.text = if (h != null) nowNext(h) else ""
        // The EPG line takes no space when there is nothing to show.
        infoEpg.visibility = if (infoEpg.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        Img.url(infoLogo, c.logo, 160)
        info.visibility = View.VISIBLE
        handler.removeCallbacks(hideInfo); handler.postDelayed(hideInfo, 6000)
        requestEpg(c)
    }

    /** Prévisualisation du mode GUIDE (la vidéo reste en mini vignette à droite). */
    private fun preview(c: Channel) {
        prevTitle.text = (if (c.num > 0) "${c.num}  " else "") + c.name
        val h = nowNextOf(c)
        if (h == null || h.isEmpty()) {
            prevNow.text = L.t("Pas d'information"); prevNext.text = ""; prevDesc.text = ""; prevDesc.visibility = View.GONE
        } else {
            prevNow.text = range(h[0]) + "\n" + h[0].title
            prevDesc.text = h[0].desc; prevDesc.visibility = if (h[0].desc.isBlank()) View.GONE else View.VISIBLE
            prevNext.text = if (h.size > 1)
                L.t("Ensuite") + " · " + range(h[1]) + "  " + h[1].title
            else ""
        }
        requestEpg(c)
    }

    /** Horaire « début – fin » d'un programme ; vide sans heure de début. */
    private fun range(p: Programme): String =
        if (p.start > 0) hm.format(Date(p.start)) + (if (p.end > 0) " – " + hm.format(Date(p.end)) else "") else ""

    /** Texte du bandeau : « Maintenant · … » puis « Ensuite · … ». */
    private fun nowNext(l: List<Programme>): String {
        if (l.isEmpty()) return ""
        fun line(p: Programme) = (if (p.start > 0) hm.format(Date(p.start)) + "  " else "") + p.title
        return L.t("Maintenant") + " · " + line(l[0]) +
            if (l.size > 1) "\n" + L.t("Ensuite") + " · " + line(l[1]) else ""
    }

    /** Programme en cours d'une chaîne (lignes du panneau) : guide complet d'abord, sinon EPG court. */
    private fun epgNow(c: Channel): Programme? {
        GuideLoader.get(c.id)?.let { if (it.isNotEmpty()) return GuideLoader.nowNext(it).firstOrNull() }
        val e = epgCache[c.id]
        // Cached data older than 600_000 ms (10 min) triggers a background refresh. The stale list
        // is still returned below until the refresh lands.
        if (e == null || System.currentTimeMillis() - e.first > 600_000) requestEpg(c)
        val now = System.currentTimeMillis()
        // Le programme qui passe maintenant, sinon le premier de l'EPG court.
        return e?.second?.let { l ->
            l.firstOrNull { val s = it.start; s >= 1 && s <= now && it.end > now } ?: l.firstOrNull()
        }
    }

    /** Programme en cours et suivant : guide complet d'abord, sinon EPG court. */
    private fun nowNextOf(c: Channel): List<Programme>? {
        GuideLoader.get(c.id)?.let { if (it.isNotEmpty()) return GuideLoader.nowNext(it) }
        return epgCache[c.id]?.second?.let { GuideLoader.nowNext(it) }
    }

    /** Guide complet (source Xtream seulement) : chaînes de zap et favorites d'abord,
     *  puis chaque catégorie dépliée dans le panneau. */
    private fun startGuide(start: Channel?) {
        val src = TvStore.source(this)
        if (src.type != TvSource.XTREAM) return
        GuideLoader.onLoaded = { gid, prog -> guideArrived(gid, prog) }
        GuideLoader.enqueue(TvStore.zapList(this, start?.id), src)
        GuideLoader.enqueue(TvStore.favoriteChannels(this), src)
        panel.onGroupShown = { g -> GuideLoader.enqueue(g, src) }
    }

    /** Guide d'une chaîne arrivé : le panneau et l'aperçu se relisent, la page programme attendue s'ouvre. */
    private fun guideArrived(gid: String, l: List<Programme>) {
        if (isFinishing) return
        if (l.isNotEmpty()) {
            // The 250 ms delay coalesces bursts of guide arrivals into one row refresh.
            handler.removeCallbacks(refreshRows); handler.postDelayed(refreshRows, 250)
            if (mode == Mode.GUIDE) panel.selectedChannel()?.let { c -> if (c.id == gid) preview(c) }
        }
        if (progWanted == gid) {
            val c = TvStore.byId(this, gid)
            // The pending opening is dropped if the channel is gone, the guide came back empty, or
            // the user moved to GUIDE/PROG meanwhile.
            if (c == null || l.isEmpty() || (mode != Mode.LIST && mode != Mode.PLAY)) progWanted = null
            else showProgram(c, l)
        }
    }

    /** EPG court d'une chaîne en arrière-plan, si le guide complet ne la couvre pas (cache de 10 min). */
    private fun requestEpg(c: Channel) {
        if (c.streamId <= 0) return
        val og = GuideLoader.get(c.id)
        if (og != null && og.isNotEmpty()) return
        val e = epgCache[c.id]; if (e != null && System.currentTimeMillis() - e.first < 600_000) return
        // epgPending.add returns false for an id already being fetched, so there is at most one
        // request per channel at a time. Only Xtream sources (type 2) have a short EPG.
        val src = TvStore.source(this); if (src.type != TvSource.XTREAM || !epgPending.add(c.id)) return
        try { epgPool.execute {
            GuideLoader.waitIdle()   // attend que le chargement du guide soit au repos
            // Any failure becomes an empty list. That list is still cached with a timestamp, so
            // the channel is not queried again for 10 minutes.
            val r = try { Xtream(src.server, src.user, src.pass).shortEpg(c.streamId) } catch (_: Exception) { emptyList() }
            runOnUiThread {
                epgPending.remove(c.id); epgCache[c.id] = System.currentTimeMillis() to r
                if (r.isEmpty()) return@runOnUiThread
                handler.removeCallbacks(refreshRows); handler.postDelayed(refreshRows, 250)
                if (mode == Mode.GUIDE && panel.selectedChannel()?.id == c.id) preview(c)
                if (mode == Mode.PLAY && playingId == c.id) { if (info.visibility == View.VISIBLE) showInfo(c) }
            }
        } } catch (_: Exception) { epgPending.remove(c.id) }
    }

    /** Guide complet de la chaîne ; null = pas encore chargé. */
    private fun fullOf(c: Channel): List<Programme>? = GuideLoader.get(c.id)

    private var progWanted: String? = null   // id dont la page programme attend le guide

    /** Ouvre la page programme si le guide est chargé, sinon le demande en urgence et l'ouvrira
     *  à son arrivée ; false = rien à ouvrir. */
    private fun openProgram(c: Channel): Boolean {
        if (pick || c.streamId <= 0) return false
        val src = TvStore.source(this); if (src.type != TvSource.XTREAM) return false
        // A loaded but empty guide counts as "nothing to open", so callers can fall back. A null
        // guide means not loaded yet and goes to the urgent request below.
        fullOf(c)?.let { if (it.isEmpty()) return false; showProgram(c, it); return true }
        // Returning true here means "opening is pending". guideArrived opens the page once the
        // guide lands, but only if the user is still in LIST or PLAY.
        progWanted = c.id; GuideLoader.urgent(c, TvStore.source(this)); return true
    }

    private fun showProgram(c: Channel, l: List<Programme>) {
        // Ouvrir la page programme annule une lecture automatique en attente.
        handler.removeCallbacks(autoPlayRun)
        progWanted = null
        // Provenance relevée avant de masquer le panneau : Retour y revient.
        progFromList = (mode == Mode.LIST && panel.isOpen())
        mode = Mode.PROG
        // The panel is only hidden, not closed, so backToList can show it again with its selection
        // intact.
        clock.visibility = View.GONE; panel.visibility = View.GONE; info.visibility = View.GONE
        prog.show(c, l)
    }

    private fun backToList() {
        val id = prog.channelId
        // Coming from the list, the views are restored directly instead of through setMode(LIST),
        // which would reopen and re-lay out the panel.
        if (progFromList) { prog.close(); mode = Mode.LIST; showClock(); panel.visibility = View.VISIBLE }
        else setMode(Mode.LIST)
        panel.focusChannels(); if (id != null) panel.selectChannel(id)
    }

    private fun choose(c: Channel) {
        if (pick) { setResult(RESULT_OK, Intent().putExtra(EXTRA_CHANNEL, c.id)); finish(); return }
        val sameChannel = c.id == playingId
        setMode(Mode.PLAY)
        // Choosing the channel already playing shows its banner without restarting the stream.
        if (!sameChannel) tune(c) else showInfo(c)
    }

    private fun toggleFav(c: Channel) {
        val r = TvStore.toggleFavorite(this, c.id)
        Toast.makeText(this, "${L.t(if (r) "Ajoutée aux favoris" else "Retirée des favoris")} : ${c.name}", Toast.LENGTH_SHORT).show()
    }

    /** Menu de la chaîne jouée (touche MENU / OK maintenu). */
    private fun playerMenu() {
        val c = TvStore.byId(this, playingId) ?: return
        val fav = TvStore.isFavorite(this, c.id)
        val actions = arrayOf(
            L.t(if (fav) "Retirer des favoris" else "Ajouter aux favoris"),
            L.t("Chaîne précédente"),
            L.t(if (video.fill) "Image entière" else "Remplir l'écran"),
            L.t("Guide des chaînes"),
            // Qualité : seulement si une version légère est jouée ou si la 4K a été demandée.
            L.t(when {
                playingVariant != null -> "Qualité : passer en 4K"
                c.id in want4k -> "Qualité : revenir en FHD"
                else -> ""
            }),
        ).filter { it.isNotEmpty() }.toTypedArray()
        // The empty quality entry is always last, so filtering it never shifts indices 0 to 3, and
        // index 4 exists only when the quality entry is shown.
        Ui.choose(this, c.name, actions) { which ->
            when (which) {
                0 -> { toggleFav(c); showInfo(c) }
                1 -> TvStore.previousChannel(this)?.let { tune(it) }
                2 -> video.fill = !video.fill
                3 -> setMode(Mode.GUIDE)
                4 -> {
                    // This is a toggle: while a light variant plays, the channel is added to
                    // want4k (switch to 4K); otherwise it is removed (back to FHD). The retune
                    // then picks the matching stream.
                    if (playingVariant != null) want4k.add(c.id) else want4k.remove(c.id)
                    Diag.log("TV « ${c.name} » : qualité ${if (c.id in want4k) "4K demandée" else "FHD"} par l'utilisateur")
                    tune(c, banner = false)
                }
            }
        }
    }

    /** Menu principal (HasMainMenu) : passe en guide et donne le focus au menu latéral. */
    override fun openMainMenu() {
        if (pick) return
        if (mode != Mode.GUIDE) setMode(Mode.GUIDE)
        nav.post { nav.focusCurrent() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (LongKeys.handle(this, event)) return true
        if (panel.isOpen() && panel.hasFocus() && panel.handleKey(event.keyCode, event)) return true
        if (mode == Mode.PROG && prog.isOpen && prog.handleKey(event)) return true
        val toCats = if (L.rtl) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        val toChans = if (L.rtl) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        // Vers les catégories : depuis les chaînes, les catégories se déplient ;
        // depuis les catégories en mode guide, le menu latéral s'ouvre.
        if (panel.isOpen() && event.keyCode == toCats && event.repeatCount == 0) {
            if (panel.channelsFocused) {
                if (event.action == KeyEvent.ACTION_DOWN) panel.showGroups(true)
                return true
            }
            if (panel.groupsFocused) {
                if (event.action == KeyEvent.ACTION_DOWN && mode == Mode.GUIDE) openMainMenu()
                return true
            }
        }
        // Vers les chaînes (mode liste) : replie les catégories, ou ouvre la page programme de la chaîne.
        if (mode == Mode.LIST && panel.isOpen() && event.keyCode == toChans) {
            if (panel.groupsFocused || (panel.channelsFocused && panel.collapsible && panel.groupsShown)) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) panel.showGroups(false)
                return true
            }
            if (panel.channelsFocused) {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    panel.selectedChannel()?.let { openProgram(it) }
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Saisie numérique (télécommande) → saut direct par numéro de chaîne.
        if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && !pick) {
            // Only the last 4 digits are kept. Typing 1,2,3,4,5 gives "2345". Each key restarts
            // the 1.5 s timer, so the jump happens 1.5 s after the last digit.
            digits = (digits + (keyCode - KeyEvent.KEYCODE_0)).takeLast(4)
            numView.text = digits; numView.visibility = View.VISIBLE
            handler.removeCallbacks(jumpDigits); handler.postDelayed(jumpDigits, 1500)
            return true
        }
        if (mode != Mode.PLAY) {
            // Hors mode regard, les touches chaîne +/- zappent quand même.
            if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                zap(if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) -1 else 1); return true }
            return super.onKeyDown(keyCode, event)
        }
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP -> { zap(-1); return true }   // précédente
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> { zap(1); return true } // suivante
            KeyEvent.KEYCODE_LAST_CHANNEL -> { TvStore.previousChannel(this)?.let { tune(it) }; return true }
            KeyEvent.KEYCODE_MENU -> { playerMenu(); return true }
            KeyEvent.KEYCODE_INFO -> { TvStore.byId(this, playingId)?.let { showInfo(it) }; return true }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Vers les catégories → mode liste ; dans l'autre sens → page programme, sinon bandeau.
                if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) != L.rtl) setMode(Mode.LIST)
                else TvStore.byId(this, playingId)?.let { if (!openProgram(it)) showInfo(it) }
                return true
            }
            KeyEvent.KEYCODE_GUIDE -> { setMode(Mode.GUIDE); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // OK maintenu → le menu ; OK court → la liste (au relâchement).
                if (event.repeatCount == 0) { okMenu = false; event.startTracking() }
                else if (!okMenu && event.repeatCount >= 8) { okMenu = true; playerMenu() }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (mode == Mode.PLAY && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            // A short press goes to the list on release, but only if the press was not cancelled
            // and the menu did not already open. okMenu is always reset here for the next press.
            if (!event.isCanceled && !okMenu) setMode(Mode.LIST)
            okMenu = false; return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (mode == Mode.PLAY && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            if (!okMenu) { okMenu = true; playerMenu() }
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    // Retour dans le lecteur : catégories → repliées, liste → regard, programme → liste,
    // regard → guide, menu latéral → panneau. Hors lecteur (sélecteur / pas de lecteur) : retour normal.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // player is null in picker mode and whenever onStart returned early (no camera, empty
        // list).
        if (pick || player == null) { super.onBackPressed(); return }
        when (mode) {
            Mode.PROG -> { backToList(); return }
            Mode.LIST -> if (panel.collapsible && panel.groupsShown && panel.groupsFocused) {
                panel.showGroups(false)
                return
            } else { setMode(Mode.PLAY); return }
            Mode.PLAY -> { setMode(Mode.GUIDE); return }
            // In GUIDE, back with the focus on the panel falls through to the default back.
            Mode.GUIDE -> if (nav.hasFocus()) { panel.focusChannels(); return }
        }
        super.onBackPressed()
    }

    // Auto-lecture (mode liste) : la chaîne sous le curseur démarre quand il y reste 1 s.
    private var autoTarget: String? = null
    private val autoPlayRun = Runnable {
        val c = TvStore.byId(this, autoTarget) ?: return@Runnable
        // Every condition is checked again when the timer fires, because the cursor, the mode or
        // the playing channel may have changed during the 1 s wait.
        if (mode == Mode.LIST && panel.channelsFocused && panel.selectedChannel()?.id == c.id && c.id != playingId) {
            Diag.log("TV : lecture automatique de « ${c.name} » (curseur arrêté 1000 ms)")
            panel.noteChosen(c)
            tune(c, false); panel.refreshRows()
        }
    }
    private val jumpDigits = Runnable { jumpToNumber() }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun tv(sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        textSize = sp; setTextColor(color); if (bold) typeface = android.graphics.Typeface.DEFAULT_BOLD
    }

    private fun buildUi() {
        root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }

        guideBg = View(this).apply { setBackgroundColor(SideNav.PAGE); visibility = View.GONE }   // fond du mode GUIDE
        root.addView(guideBg, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Vidéo : plein écran (mode regard + liste), mini vignette à droite (mode guide).
        videoBox = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        video = VideoTextureView(this)
        status = tv(18f, 0xFFA1A1A6.toInt()).apply { gravity = Gravity.CENTER; setPadding(dp(40), 0, dp(40), 0) }
        videoBox.addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Rideau de fondu avec spinner.
        cover = FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt()); visibility = View.GONE
            addView(ProgressBar(this@TvActivity).apply { isIndeterminate = true },
                FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER))
        }
        videoBox.addView(cover, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        videoBox.addView(status, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        root.addView(videoBox, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Colonne des caméras.
        camCol = TvCamColumn(this)
        root.addView(camCol.view, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply { setMargins(0, dp(72), dp(24), 0) })

        // Bandeau d'infos (mode regard, au-dessus de la vidéo plein écran).
        info = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(28), dp(18), dp(28), dp(18))
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xD9000000.toInt(), 0xB3000000.toInt()))
            visibility = View.GONE
        }
        infoLogo = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        info.addView(infoLogo, LinearLayout.LayoutParams(dp(96), dp(64)))
        info.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(18), 0, 0, 0)
            infoTitle = tv(24f, 0xFFF5F5F7.toInt(), true).apply { setSingleLine(true) }
            infoSub = tv(15f, 0xFFA1A1A6.toInt())
            infoEpg = tv(16f, 0xFFE5E5EA.toInt()).apply { setPadding(0, dp(6), 0, 0) }
            addView(infoTitle); addView(infoSub); addView(infoEpg)
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        info.addView(tv(14f, 0xFFA1A1A6.toInt()).apply {
            text = L.t("▲▼ chaîne   ◀ chaînes   ▶ programme   RETOUR guide")
            gravity = Gravity.END
        })
        root.addView(info, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))

        // Date + heure du guide (en haut, à droite du menu latéral).
        guideTop = tv(14f, 0xFFE53935.toInt(), true).apply { visibility = View.GONE }
        root.addView(guideTop, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { setMargins(dp(56) + dp(24), dp(26), 0, 0) })

        // Aperçu du mode GUIDE (sous la vidéo).
        prevBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        prevTitle = tv(19f, 0xFFFFFFFF.toInt(), true).apply { setSingleLine(true) }
        prevNow = tv(15f, 0xFFE5E5EA.toInt()).apply { setPadding(0, dp(6), 0, 0); maxLines = 3 }
        prevNext = tv(13f, 0xFFA1A1A6.toInt()).apply { setPadding(0, dp(8), 0, 0); maxLines = 2 }
        prevDesc = tv(14f, 0xFFD1D1D6.toInt()).apply {                 // description du programme en cours
            setPadding(0, dp(8), 0, 0); maxLines = 7; ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(dp(2).toFloat(), 1f); visibility = View.GONE
        }
        prevBox.addView(prevTitle); prevBox.addView(prevNow); prevBox.addView(prevDesc); prevBox.addView(prevNext)
        root.addView(prevBox, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))

        // Saisie numérique (haut-droit, grosse police de télécommande).
        numView = tv(48f, 0xFFFFFFFF.toInt(), true).apply { setPadding(dp(24), dp(8), dp(24), dp(8)); visibility = View.GONE;
            background = GradientDrawable().apply { setColor(0xD9000000.toInt()); cornerRadius = dp(12).toFloat() } }
        root.addView(numView, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.TOP).apply { setMargins(0, dp(32), dp(40), 0) })

        // Panneau gauche : catégories + chaînes.
        panel = ChannelPanel(this, { choose(it) }).apply {
            epgNow = { this@TvActivity.epgNow(it) }
            collapsible = !pick; onFocusChannel = { c ->
                // L'aperçu du mode GUIDE suit le curseur.
                if (mode == Mode.GUIDE) preview(c)
                // Mode liste : lecture automatique différée de la chaîne sous le curseur.
                if (mode == Mode.LIST && !pick) {
                    handler.removeCallbacks(autoPlayRun)
                    // Each cursor move cancels the previous timer, so only a cursor that stays
                    // 1000 ms on a channel starts playback. There is no autoplay without a player
                    // or for the channel already playing.
                    if (player != null && TvStore.autoPlay(this@TvActivity) && c.id != playingId) { autoTarget = c.id; handler.postDelayed(autoPlayRun, TvStore.AUTOPLAY_MS) }
                }
            }
        }
        root.addView(panel, FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.START))

        // Horloge du coin haut-droit (24 h, sans secondes).
        clock = TextClock(this).apply {
            // Both formats are set to HH:mm, so the clock stays in 24 h even on a system set to 12
            // h.
            format24Hour = "HH:mm"; format12Hour = "HH:mm"
            textSize = 22f; setTextColor(0xFFFFFFFF.toInt())
            setShadowLayer(6f, 0f, 1f, 0xCC000000.toInt())
            visibility = View.GONE
        }
        root.addView(clock, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.TOP).apply { setMargins(0, dp(22), dp(32), 0) })

        // Page programme détaillée (mode PROG) : plein écran au-dessus de tout sauf la barre latérale.
        prog = ProgramPage(this, { choose(it) }, { backToList() })
        root.addView(prog, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Menu latéral du mode guide.
        nav = SideNav(this, SideNav.Item.TV).apply { visibility = View.GONE }
        root.addView(nav, FrameLayout.LayoutParams(dp(56), MATCH_PARENT, Gravity.START))
        root.viewTreeObserver.addOnGlobalFocusChangeListener { _, _ ->
            val onNav = nav.visibility == View.VISIBLE && nav.hasFocus()
            // The category column folds away whenever the side menu takes the focus, and comes
            // back when the focus leaves it.
            panel.hideGroups(onNav)
            guideTop.alpha = if (onNav) 0f else 1f  // la date s'efface quand le menu latéral a le focus
        }
        root.layoutDirection = if (L.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        setContentView(root)
    }

    companion object {
        const val EXTRA_PICK = "pick"        // mode sélecteur : renvoie l'id de la chaîne choisie
        const val EXTRA_CHANNEL = "channel"  // ouvrir directement sur cette chaîne
        const val EXTRA_GUIDE = "guide"      // ouvrir directement sur le mode GUIDE
        var onScreen: Boolean
            get() = TvState.onScreen
            set(v) { TvState.onScreen = v }
        /** Coupe (true) ou rétablit (false) le son du lecteur TV ; null hors de l'écran TV. */
        var alertMute: ((Boolean) -> Unit)?
            get() = TvState.alertMute
            set(v) { TvState.alertMute = v }
    }
}
