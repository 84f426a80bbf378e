/*
 * Loads TV sources through TvSetup (an M3U link, an uploaded file, an Xtream account) against a
 * MiniHttp server whose answers come from the swappable pages function. Each test then checks what
 * TvStore returns. setUp adds a camera with a real host and calls TvStore.forget, since channels
 * are returned only with a real camera and a licence state that allows them. set sends a source
 * the way TvSetup.webSet receives it and returns the reply message, while refused expects a
 * WebError with code 400 and returns its message. The server records every User-Agent, so tests
 * can check that fetches identify with TvUa.value.
 */
package com.pelvitra.camview.tv

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.DemoCam
import com.pelvitra.camview.TvSetup
import com.pelvitra.camview.events.Http
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.web.MiniHttp
import com.pelvitra.camview.web.WebError
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Sources TV (lien M3U, fichier, compte Xtream) contre de petits serveurs locaux. */
@RunWith(RobolectricTestRunner::class)
class TvSourcesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val agents = ArrayList<String>()
    /**
     * Returns the page body for a request, or null to make the server answer 404. Each test swaps
     * in its own function.
     */
    private var pages: (MiniHttp.Request) -> String? = { null }
    private val server = MiniHttp { r ->
        synchronized(agents) { agents.add(r.header("user-agent").orEmpty()) }
        pages(r)?.let { MiniHttp.Response(200, "text/plain", it) } ?: MiniHttp.Response(404, "text/plain", "non")
    }
    private lateinit var base: String

    @Before fun setUp() {
        Access.trialSyncOn = false
        base = "http://127.0.0.1:" + server.start()
        // A camera with a real host is needed, because with only a demo camera the channel list
        // stays empty.
        CameraStore.update(ctx) { it.add(Camera(name = "Entrée", brand = Brand.HIKVISION, host = "192.168.1.64")) }
        TvStore.forget()
    }

    /**
     * Access.testNow is reset here because the licence test moves the clock past the trial.
     */
    @After fun tearDown() { server.stop(); Access.testNow = null }

    /**
     * Wraps the source as the value of a source key, which is the shape TvSetup.webSet expects,
     * and returns the message field of its JSON reply.
     */
    private fun set(src: JSONObject) = JSONObject(TvSetup.webSet(ctx, JSONObject().put("source", src).toString())).getString("message")
    /**
     * Runs f and returns its WebError message after checking for code 400. If nothing is thrown it
     * returns an empty string, so the equals or contains checks that follow fail.
     */
    private fun refused(f: () -> Unit): String = try { f(); "" } catch (e: WebError) { assertEquals(400, e.code); e.message!! }

    @Test fun m3uLinkLoadsChannelsWithLogosAndGroups() {
        pages = { r -> if (r.path == "/list.m3u") """
            #EXTM3U
            #EXTINF:-1 tvg-id="a" tvg-logo="http://logos/a.png" group-title="Infos",Info 24
            http://cdn/info.m3u8
            #EXTINF:-1 tvg-name="Sport, Direct",Sport Direct
            #EXTGRP:Sport
            http://cdn/sport.ts
            #EXTINF:-1,Musique
            http://cdn/musique
        """.trimIndent() else null }
        // Three EXTINF entries give three channels. The group comes from group-title or from an
        // #EXTGRP line, and the comma inside the quoted tvg-name does not cut the name that
        // follows.
        assertEquals("3 chaîne(s) chargée(s)", set(JSONObject().put("type", TvSource.M3U).put("m3uUrl", "$base/list.m3u")))
        val ch = TvStore.channels(ctx)
        assertEquals(listOf("Info 24", "Sport Direct", "Musique"), ch.map { it.name })
        assertEquals(listOf("Infos", "Sport", ""), ch.map { it.group })
        assertEquals("http://logos/a.png", ch[0].logo)
        assertEquals(listOf("http://cdn/sport.ts"), ch[1].urls)
        // The list was fetched exactly once, with TvUa.value as User-Agent.
        assertEquals(listOf(TvUa.value), agents)
        // The groups leave out the empty group of Musique.
        assertEquals(listOf("Infos", "Sport"), TvStore.groups(ctx))
    }

    @Test fun m3uFileUploadLoadsAndOtherTextIsRefused() {
        // A leading byte-order mark before #EXTM3U is accepted.
        val m = JSONObject(TvSetup.webUpload(ctx, "\uFEFF#EXTM3U\n#EXTINF:-1 group-title=\"Films\",Ciné 1\nhttp://cdn/c1.m3u8\n"))
        assertEquals("1 chaîne(s) chargée(s)", m.getString("message"))
        assertEquals("Fichier M3U", TvStore.source(ctx).label())
        assertEquals("Films", TvStore.channels(ctx).single().group)
        // Text that is not M3U is refused, and the channel from the earlier upload stays loaded.
        assertEquals("Ce fichier n'est pas une liste M3U", refused { TvSetup.webUpload(ctx, "<html><body>pas une liste</body></html>") })
        assertEquals("Ciné 1", TvStore.channels(ctx).single().name)
    }

    /** Panel Xtream local : compte ali / s3cret!, deux catégories, trois flux. */
    private fun xtream(status: String = "Active") {
        pages = { r ->
            val q = r.query
            when {
                r.path != "/player_api.php" -> null
                // Wrong credentials give auth 0. A correct login without an action returns the
                // account status, and each of the two actions returns categories or streams.
                q["username"] != "ali" || q["password"] != "s3cret!" -> """{"user_info":{"auth":0}}"""
                q["action"] == null -> """{"user_info":{"auth":1,"status":"$status"}}"""
                q["action"] == "get_live_categories" -> """[{"category_id":"1","category_name":"Sport"},{"category_id":"2","category_name":"Infos"}]"""
                // Stream 12's id is given as a string, and the third stream has id 0. Only two
                // channels are expected, numbered 1 and 2 in order even though every num is 0.
                q["action"] == "get_live_streams" -> """[{"num":0,"name":"Sport 1 HD","stream_id":11,"stream_icon":"http://l/11.png","category_id":"1"},
                    {"num":0,"name":"Info","stream_id":"12","category_id":"2"},{"num":0,"name":"Sans id","stream_id":0}]"""
                else -> null
            }
        }
    }

    /**
     * The server address ends with a slash, and useTs decides whether the TS URL or the HLS URL
     * comes first.
     */
    private fun account(pass: String = "s3cret!", ts: Boolean = true) = JSONObject().put("type", TvSource.XTREAM)
        .put("server", "$base/").put("user", "ali").put("pass", pass).put("useTs", ts)

    @Test fun xtreamAccountLoadsCategoriesAndStreamsInTheChosenFormat() {
        xtream()
        assertEquals("2 chaîne(s) chargée(s)", set(account(ts = true)))
        val ch = TvStore.channels(ctx)
        assertEquals(listOf("Sport" to "Sport 1 HD", "Infos" to "Info"), ch.map { it.group to it.name })
        assertEquals(listOf(1, 2), ch.map { it.num })
        assertEquals(11, ch[0].streamId)
        assertEquals("http://l/11.png", ch[0].logo)
        // Each stream gets a TS URL and an HLS URL under /live/user/password/, with the
        // exclamation mark in the password percent-encoded as %21.
        assertEquals(listOf("$base/live/ali/s3cret%21/11.ts", "$base/live/ali/s3cret%21/11.m3u8"), ch[0].urls)
        // Le format HLS d'abord : la source change, la liste est rechargée.
        assertEquals("2 chaîne(s) chargée(s)", set(account(ts = false)))
        assertTrue(TvStore.channels(ctx)[1].urls[0].endsWith("/12.m3u8"))
    }

    @Test fun xtreamRefusalsGiveTheirMessageAndKeepTheOldSource() {
        xtream()
        // Bad credentials, an expired status and a 404 each give a refusal whose message names the
        // cause, and the stored source stays NONE.
        assertTrue(refused { set(account(pass = "faux")) }.contains("identifiant ou mot de passe refusé"))
        assertEquals(TvSource.NONE, TvStore.source(ctx).type)
        xtream(status = "Expired")
        assertTrue(refused { set(account()) }.contains("abonnement : Expired"))
        pages = { null }
        assertTrue(refused { set(account()) }.contains("404"))
        assertEquals(TvSource.NONE, TvStore.source(ctx).type)
    }

    @Test fun baseKeepsNoPasswordYetChannelsPlay() {
        val link = "$base/get.php?username=ali&password=s3cret&type=m3u"
        pages = { r -> when (r.path) {
            "/get.php" -> "#EXTM3U\n#EXTINF:-1,Un\n$base/ali/s3cret/101\n#EXTINF:-1,Deux\n$base/live/ali/s3cret/102.ts\n"
            "/ali/s3cret/101", "/live/ali/s3cret/102.ts" -> "flux ${r.path}"
            else -> null
        } }
        set(JSONObject().put("type", TvSource.M3U).put("m3uUrl", link))
        // Both the raw URLs in TvDb and every value in the camview_tv preferences are searched for
        // the password text, as is the webGet reply.
        val stored = TvDb.get(ctx).rawUrls() + ctx.getSharedPreferences("camview_tv", 0).all.values.map { "$it" }
        assertTrue(stored.none { it.contains("s3cret") })
        assertFalse(TvSetup.webGet(ctx).contains("s3cret"))
        TvStore.forget()
        // After TvStore.forget, the channel URLs read back carry the credentials again, and the
        // first one can be fetched from the server.
        val urls = TvStore.channels(ctx).map { it.urls.single() }
        assertEquals(listOf("$base/ali/s3cret/101", "$base/live/ali/s3cret/102.ts"), urls)
        assertEquals("flux /ali/s3cret/101", String(Http.get(urls[0], "", "", 1000, TvUa.value)))
        assertTrue(runCatching { Http.get(urls[0], "", "", 5, TvUa.value) }.exceptionOrNull() is java.io.IOException)
        // TvStore.source still returns the full link given, even though no stored value contains
        // the password.
        assertEquals(link, TvStore.source(ctx).m3uUrl)
    }

    @Test fun oldChannelsJsonMovesIntoTheBaseOnce() {
        // A channels.json left in filesDir is imported on the first channels() call and then
        // deleted. After forget, the channel is still read back.
        val old = File(ctx.filesDir, "channels.json")
        old.writeText(JSONArray().put(JSONObject().put("id", "m:1").put("name", "Ancienne").put("group", "Vieux")
            .put("logo", "http://l/1.png").put("urls", JSONArray().put("http://cdn/1.ts")).put("streamId", 5).put("num", 7)).toString())
        val ch = TvStore.channels(ctx).single()
        assertEquals(listOf("m:1", "Ancienne", "Vieux", "http://l/1.png", "http://cdn/1.ts", "5", "7"),
            listOf(ch.id, ch.name, ch.group, ch.logo, ch.urls.single(), "${ch.streamId}", "${ch.num}"))
        assertFalse(old.exists())
        TvStore.forget()
        assertEquals(listOf("Ancienne"), TvStore.channels(ctx).map { it.name })
    }

    @Test fun qualityVariantsOfOneChannelGoTogether() {
        TvSetup.webUpload(ctx, "#EXTM3U\n" + listOf("Films" to "TF1 4K", "Films" to "TF1 HD", "Autres" to "TF1 FHD",
            "Films" to "TF1 [SD]", "Films" to "TF1 Séries HD").joinToString("") { (g, n) ->
            "#EXTINF:-1 group-title=\"$g\",$n\nhttp://cdn/${n.hashCode()}\n" })
        // baseName lowercases the name and strips quality tags such as 4K, HD, FHD, [SD], 1080p
        // and UHD HDR, so all six names share the base tf1.
        assertEquals(setOf("tf1"), listOf("TF1 4K", "TF1 HD", "TF1 FHD", "TF1 [SD]", "tf1 1080p", "TF1 UHD HDR").map(TvStore::baseName).toSet())
        // isHeavy is true for 4K, 2160p and HDR names, and false for FHD and HD.
        assertTrue(TvStore.isHeavy("TF1 4K") && TvStore.isHeavy("TF1 2160p") && TvStore.isHeavy("TF1 HDR"))
        assertFalse(TvStore.isHeavy("TF1 FHD") || TvStore.isHeavy("TF1 HD"))
        val ch = TvStore.channels(ctx)
        // Même groupe d'abord (HD des Films), avant le meilleur rang (FHD des Autres).
        assertEquals("TF1 HD", TvStore.lightVariant(ctx, ch.first { it.name == "TF1 4K" })?.name)
        // A channel that is not heavy gets no lighter variant.
        assertNull(TvStore.lightVariant(ctx, ch.first { it.name == "TF1 HD" }))
    }

    @Test fun channelsNeedARealCameraAndALicenceState() {
        TvSetup.webUpload(ctx, "#EXTM3U\n#EXTINF:-1,Une\nhttp://cdn/1\n")
        assertEquals(1, TvStore.channels(ctx).size)
        // Eight days (8 × 86 400 000 ms) after the trial start, channels() returns nothing. With
        // only a demo camera, it returns nothing as well.
        Access.testNow = Access.trialStart(ctx) + 8 * 86_400_000L
        assertTrue(TvStore.channels(ctx).isEmpty())
        Access.testNow = null
        CameraStore.update(ctx) { it.clear(); it.add(Camera(id = DemoCam.PREFIX + "1", name = "Démo", brand = Brand.CUSTOM, host = "")) }
        assertTrue(TvStore.channels(ctx).isEmpty())
    }
}
