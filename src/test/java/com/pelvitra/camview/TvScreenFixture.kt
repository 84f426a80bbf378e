/*
 * Sets up Robolectric tests of the TV screen on a TV-sized landscape display, with one saved
 * camera and a local HTTP server that serves an M3U list, MPEG-TS streams and an Xtream-style
 * panel with its guide. The server logs every requested path in asked and builds each answer from
 * m3u, now and hour, so tests can predict channel names, groups and programme times. startFixture
 * must run first because it sets base, which both the served list and the source URLs depend on.
 * Helpers then open TvActivity, advance the main looper, poll for results arriving from other
 * threads, and drive the channel panel, keys and dialogs.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.tv.GuideLoader
import com.pelvitra.camview.tv.TvSource
import com.pelvitra.camview.tv.TvStore
import com.pelvitra.camview.web.MiniHttp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.Base64
import java.util.Collections

/**
 * Fixture des tests de l'écran TV : une caméra enregistrée et un petit serveur IPTV local
 * (liste M3U, flux TS, panel Xtream ali / s3cret avec son guide).
 */
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")   // écran de TV
abstract class TvScreenFixture {
    /**
     * Shared application context used by the stores, the camera list and every Intent built here.
     */
    protected val ctx: Context = RuntimeEnvironment.getApplication()
    /** Chemins demandés au serveur. */
    protected val asked: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Current time rounded down to whole seconds (for example 1234567 becomes 1234000), so guide
     * times sent as seconds by prog convert back to exactly now plus or minus whole hours.
     */
    protected val now = System.currentTimeMillis() / 1000 * 1000
    protected val hour = 3_600_000L
    /**
     * Body of every /live/ stream: 200 packets of 188 bytes, each starting with the MPEG-TS sync
     * byte 0x47 and zero everywhere else.
     */
    private val ts = ByteArray(188 * 200) { if (it % 188 == 0) 0x47 else 0 }
    /**
     * Each request's path is logged before it is answered, so waitFor can report what was fetched.
     * asked is a synchronized list because requests are handled on server threads.
     */
    private val server = MiniHttp { r -> asked += r.path; respond(r) }
    protected lateinit var base: String

    /** Chaînes de la liste M3U : nom et groupe ; le flux n de la n-ième est /live/n.ts. */
    protected val m3u = listOf("Info 24" to "Infos", "Info Monde" to "Infos", "Sport 1" to "Sport",
        "Sport 2" to "Sport", "Cinéma 4K" to "Cinéma", "Cinéma FHD" to "Cinéma")

    /**
     * Builds one guide entry with its title and description in Base64 and its start and stop times
     * in seconds, given as strings.
     */
    private fun prog(title: String, from: Long, to: Long, desc: String = "") = JSONObject()
        .put("title", b64(title)).put("description", b64(desc))
        .put("start_timestamp", "${from / 1000}").put("stop_timestamp", "${to / 1000}")
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    /**
     * Any path under /live/ returns the TS bytes, whatever the number. player_api.php answers only
     * when the expected user and password are given. Every other path or action produces an empty
     * body.
     */
    private fun respond(r: MiniHttp.Request): MiniHttp.Response {
        if (r.path.startsWith("/live/")) return MiniHttp.Response(200, "video/mp2t", ts)
        val body: Any = when {
            // For example, the second entry becomes an EXTINF line with group-title "Infos" and
            // name "Info Monde", followed by base/live/2.ts.
            r.path == "/list.m3u" -> "#EXTM3U\n" + m3u.mapIndexed { i, (n, g) ->
                "#EXTINF:-1 group-title=\"$g\",$n\n$base/live/${i + 1}.ts" }.joinToString("\n")
            r.path != "/player_api.php" || r.query["username"] != "ali" || r.query["password"] != "s3cret" -> ""
            else -> when (r.query["action"]) {
                // With no action, the panel returns only the login check: an active, authenticated
                // account.
                null -> JSONObject().put("user_info", JSONObject().put("auth", 1).put("status", "Active"))
                "get_live_categories" -> JSONArray().put(JSONObject().put("category_id", "1").put("category_name", "Infos"))
                "get_live_streams" -> JSONArray(listOf(101 to "Journal TV", 102 to "Sport TV", 103 to "Ciné TV").map { (id, n) ->
                    JSONObject().put("stream_id", id).put("name", n).put("category_id", "1") })
                // Guide complet de la 101 ; EPG court de la 102.
                "get_simple_data_table" -> JSONObject().put("epg_listings", if (r.query["stream_id"] != "101") JSONArray()
                    else JSONArray().put(prog("Journal", now - hour / 2, now + hour / 2, "Les titres du jour"))
                        .put(prog("Météo", now + hour / 2, now + hour)))
                "get_short_epg" -> JSONObject().put("epg_listings", if (r.query["stream_id"] != "102") JSONArray()
                    else JSONArray().put(prog("Match", now - hour / 4, now + hour / 4)).put(prog("Après-match", now + hour / 4, now + hour)))
                else -> ""
            }
        }
        // An empty string means a 404 response. JSON objects and arrays are sent as their toString
        // text.
        return if (body == "") MiniHttp.Response(404, "text/plain", "non") else MiniHttp.Response(200, "text/plain", body.toString())
    }

    /**
     * The server has to be started before any list is loaded, because base is built from the port
     * it returns.
     */
    @Before fun startFixture() {
        Access.trialSyncOn = false
        base = "http://127.0.0.1:" + server.start()
        CameraStore.update(ctx) { it.add(Camera(name = "Entrée", brand = Brand.HIKVISION, host = "127.0.0.1")) }
        TvStore.forget(); GuideLoader.clearCache()
    }

    /** Les écrans ouverts s'arrêtent : leurs lecteurs sont libérés (aucun n'est repris par le test suivant). */
    @After fun stopFixture() { screens.forEach { runCatching { it.pause().stop().destroy() } }; server.stop(); GuideLoader.testFetch = null }

    /** Source enregistrée, puis sa liste chargée. */
    protected fun load(s: TvSource) { TvStore.saveSource(ctx, s); TvStore.refresh(ctx, s) }
    protected fun loadM3u() = load(TvSource(TvSource.M3U, m3uUrl = "$base/list.m3u"))
    protected fun loadXtream() = load(TvSource(TvSource.XTREAM, server = base, user = "ali", pass = "s3cret"))
    /**
     * Throws if no loaded channel has that name.
     */
    protected fun id(name: String) = TvStore.channels(ctx).first { it.name == name }.id

    /**
     * Keeps each controller that open creates, so stopFixture can pause, stop and destroy every
     * one of them.
     */
    private val screens = ArrayList<ActivityController<TvActivity>>()
    protected fun open(extras: Intent.() -> Unit = {}): TvActivity =
        Robolectric.buildActivity(TvActivity::class.java, Intent(ctx, TvActivity::class.java).apply(extras)).also { screens += it }.setup().get()

    /**
     * Runs main-looper tasks that are due within ms of simulated time; with 0, it runs only those
     * already due.
     */
    protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Fait tourner l'écran jusqu'à [cond] (les flux arrivent sur d'autres fils). */
    protected fun waitFor(what: String, cond: () -> Boolean) {
        // The deadline is 20 seconds of real time. The failure message lists the paths requested
        // so far.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "attendu : $what (demandé : $asked)" }
            // Moves simulated time forward, then sleeps for real, so that loader and player
            // threads can make progress between checks.
            idle(100); Thread.sleep(20)
        }
    }

    /**
     * Fails unless exactly one ChannelPanel is found in the window.
     */
    protected fun Activity.panel() = window.decorView.tree().filterIsInstance<ChannelPanel>().single()
    /** Textes visibles à l'écran. */
    protected fun Activity.shown() = window.decorView.tree().filterIsInstance<TextView>()
        .filter { it.isShown }.map { it.text.toString() }

    protected fun ChannelPanel.groupList() = getChildAt(0) as ListView
    /**
     * The channel list is the second child of the panel's second child.
     */
    protected fun ChannelPanel.chanList() = (getChildAt(1) as ViewGroup).getChildAt(1) as ListView
    /** Libellés de la colonne des groupes. */
    protected fun ChannelPanel.groupLabels() = groupList().let { l ->
        (0 until l.count).map { (l.adapter.getView(it, null, l) as TextView).text.toString() } }
    protected fun ChannelPanel.names() = current.map { it.name }
    /**
     * getChildAt counts only visible rows, so the adapter position is shifted by
     * firstVisiblePosition. The row must be on screen.
     */
    protected fun ListView.click(p: Int) = performItemClick(getChildAt(p - firstVisiblePosition), p, p.toLong())
    /**
     * The label is matched by its ending, so group labels with text in front of the name still
     * match. If none matches, the index is -1.
     */
    protected fun ChannelPanel.clickGroup(label: String) = groupList().click(groupLabels().indexOfFirst { it.endsWith(label) })
    protected fun ChannelPanel.clickChannel(name: String) { chanList().click(names().indexOf(name)) }

    /**
     * With repeat above 0, a second key-down carrying that repeat count is sent between the first
     * key-down and the key-up, as if the key were held.
     */
    protected fun key(a: Activity, code: Int, repeat: Int = -1) {
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0))
        if (repeat > 0) a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0))
        idle()
    }

    protected fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
    protected fun items() = shadowOf(dialog()).items.map { it.toString() }
    /** Touche l'entrée de la liste du dernier dialogue qui contient [label]. */
    protected fun choose(label: String) {
        // The first item containing the label as a substring is chosen.
        val i = items().indexOfFirst { label in it }
        check(i >= 0) { "« $label » absent de ${items()}" }
        shadowOf(dialog()).clickOnItem(i); idle()
    }
    protected fun button(which: Int) { dialog().getButton(which).performClick(); idle() }
    /** Tape [text] dans le champ du dernier dialogue et valide. */
    protected fun type(text: String) {
        (shadowOf(dialog()).view as TextView).text = text
        // Confirms with the positive button, which also runs the looper through button.
        button(AlertDialog.BUTTON_POSITIVE)
    }
}
