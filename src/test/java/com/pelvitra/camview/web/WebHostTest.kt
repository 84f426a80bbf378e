/*
 * Runs the embedded web server under Robolectric with an AndroidBackend and drives its HTTP API
 * through real HttpURLConnection requests to the loopback address. setUp turns trial sync off and
 * saves a title plus the hex SHA-256 hash of the test PIN. It then starts WebHost and builds the
 * base URL from the port the server reports. Each test sends requests through call, which puts the
 * PIN in the X-Pin header unless pin is null. The tests check status codes and JSON bodies, then
 * read back what CameraStore, AppSettings, the captures folder, TvStore or AlertPrefs hold.
 * tearDown stops the server and any Telegram stub, and restores the API base.
 */
package com.pelvitra.camview.web

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import com.pelvitra.camview.AndroidBackend
import com.pelvitra.camview.AppSettings
import com.pelvitra.camview.ArTv
import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.events.AlertPrefs
import com.pelvitra.camview.events.Telegram
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.tv.TvStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import telegram.stub.TelegramStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Interface web : WebHost + AndroidBackend, appelés en HTTP sur cette machine. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebHostTest {
    /**
     * Robolectric's application context; the settings, camera stores and capture files in these
     * tests are all read and written through it.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Plain PIN: setUp stores only its hash, while call sends this plain value by default.
     */
    private val pin = "2468"
    private lateinit var base: String
    /**
     * Set only by the Telegram test, so that tearDown can stop its server; it stays null in the
     * other tests.
     */
    private var tg: TelegramStub? = null

    @Before fun setUp() {
        Access.trialSyncOn = false
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        val hash = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
        AppSettings.load(ctx).apply { title = "Maison Benali"; pinHash = hash }.save(ctx)
        // Passes 0 as the port, and base is built afterwards from WebHost.port, so requests go to
        // whatever port the server reports.
        WebHost.start(ctx, AndroidBackend(ctx), 0)
        base = "http://127.0.0.1:${WebHost.port}"
    }

    /**
     * Restores the public API base, because the Telegram test points it at a local stub.
     */
    @After fun tearDown() { WebHost.stop(); tg?.stop(); Telegram.apiBase = "https://api.telegram.org" }

    /**
     * Returns the status and the raw body. For codes of 400 and up, HttpURLConnection throws on
     * inputStream, so the body is read from errorStream instead; a null stream becomes an empty
     * array.
     */
    private fun call(method: String, path: String, body: String? = null, pin: String? = this.pin): Pair<Int, ByteArray> {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // A null pin leaves the header out, which tests use to check refusal or to pass the PIN as
        // a query parameter.
        pin?.let { c.setRequestProperty("X-Pin", it) }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val code = c.responseCode
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0))
    }
    private fun text(method: String, path: String, body: String? = null, pin: String? = this.pin) =
        call(method, path, body, pin).let { it.first to String(it.second) }
    private fun json(path: String) = JSONObject(text("GET", path).second)
    /**
     * Names in stored order, so assertions check both which cameras exist and their order.
     */
    private fun names() = CameraStore.load(ctx).map { it.name }

    @Test fun pagesCarryTheDictionariesAndInfoDescribesTheBox() {
        for (p in listOf("/", "/web")) {
            val (code, html) = text("GET", p, pin = null)
            assertEquals(200, code)
            assertFalse(html.contains("/*AR_JSON*/") || html.contains("/*EN_JSON*/"))
            assertTrue(html.contains("\"Fichier M3U\":\"M3U file\"") && html.contains(ArTv.map.getValue("Fichier M3U")))
        }
        // One camera is stored first so that /api/info, read without a PIN, reports a count of 1.
        CameraStore.update(ctx) { it.add(Camera(name = "Porte", brand = Brand.DAHUA, host = "10.0.0.5")) }
        val info = JSONObject(text("GET", "/api/info", pin = null).second)
        assertEquals(listOf("Maison Benali", true, true, "fr", 1),
            listOf(info.get("name"), info.get("pinRequired"), info.get("hasPin"), info.get("lang"), info.get("count")))
        val port = WebHost.port
        // A second start without a port must keep the port already in use.
        WebHost.start(ctx, AndroidBackend(ctx))
        assertEquals(port, WebHost.port)
    }

    @Test fun pinIsRequiredAndChecked() {
        // A missing header and a wrong PIN both get 401, the latter with ok false in the JSON
        // body.
        assertEquals(401, call("GET", "/api/captures", pin = null).first)
        val (code, err) = text("GET", "/api/captures", pin = "1111")
        assertEquals(401, code)
        assertFalse(JSONObject(err).getBoolean("ok"))
        assertEquals(200, call("GET", "/api/pin").first)
        // The PIN is also accepted as a pin query parameter instead of the header.
        assertEquals(200, call("GET", "/api/captures?pin=$pin", pin = null).first)
        // Sans PIN enregistré, le code de la séance de partage compte tant que le partage est ouvert.
        AppSettings.load(ctx).apply { pinHash = ""; webCode = true }.save(ctx)
        // These WebHost fields are shared state, so the finally block resets them even when an
        // assertion fails.
        WebHost.sessionCode = "731905"; WebHost.shareOpen = true
        try {
            assertEquals(200, call("GET", "/api/captures", pin = "731905").first)
            // Once the share is closed, the same code gets 401 again.
            WebHost.shareOpen = false
            assertEquals(401, call("GET", "/api/captures", pin = "731905").first)
        } finally { WebHost.shareOpen = false; WebHost.sessionCode = "" }
    }

    @Test fun camerasAreAddedAndDeleted() {
        fun add(o: String) = text("POST", "/api/cameras", o)
        // Asserts a 400 and returns the error text from the JSON body.
        fun refused(o: String) = add(o).let { assertEquals(400, it.first); JSONObject(it.second).getString("error") }
        assertEquals(200, add("""{"name":"Porte","brand":"HIKVISION","host":"192.168.1.20"}""").first)
        // Channel 3 with count 4 expands into four cameras, numbered 3 to 6 in both name and
        // channel, as the next two assertions show; the first camera has channel 1.
        assertTrue(add("""{"name":"NVR","brand":"DAHUA","host":"192.168.1.30","channel":3,"count":4}""").second.contains("4 canaux"))
        assertEquals(listOf("Porte", "NVR 3", "NVR 4", "NVR 5", "NVR 6"), names())
        assertEquals(listOf(1, 3, 4, 5, 6), CameraStore.load(ctx).map { it.channel })
        assertTrue(refused("""{"name":"IP","brand":"CUSTOM","customUrl":"http://10.0.0.9/live"}""").contains("rtsp://"))
        // Here count 3 still adds a single camera: the list goes from 5 to 6, not 8.
        assertEquals(200, add("""{"name":"IP","brand":"CUSTOM","customUrl":"rtsp://10.0.0.9/live","count":3}""").first)
        assertEquals("Entrez l'adresse IP", refused("""{"name":"Sans IP","brand":"HIKVISION"}"""))
        assertEquals(6, json("/api/cameras").getJSONArray("cameras").length())
        // An unknown id gives 404; deleting the first stored id removes only that camera.
        assertEquals(404, call("DELETE", "/api/cameras?id=inconnu").first)
        assertEquals(200, call("DELETE", "/api/cameras?id=" + CameraStore.load(ctx)[0].id).first)
        assertEquals(listOf("NVR 3", "NVR 4", "NVR 5", "NVR 6", "IP"), names())
    }

    @Test fun exportThenImportRestoresTheCameras() {
        CameraStore.update(ctx) {
            it.add(Camera(name = "Porte", brand = Brand.HIKVISION, host = "10.0.0.2", password = "mdp-porte"))
            it.add(Camera(name = "Cour", brand = Brand.DAHUA, host = "10.0.0.3"))
        }
        // Ids taken before the export, to be compared after the replace import.
        val ids = CameraStore.load(ctx).map { it.id }
        val (code, saved) = text("GET", "/api/export")
        assertEquals(200, code)
        // A third camera and a new title are added after the export, so each import mode's effect
        // shows.
        CameraStore.update(ctx) { it.add(Camera(name = "Garage", brand = Brand.DAHUA, host = "10.0.0.4")) }
        AppSettings.load(ctx).apply { title = "Autre" }.save(ctx)
        // mode=add appends the two exported cameras to the current three. That makes five cameras
        // with five distinct ids, so the added copies do not reuse the saved ids.
        assertEquals(200, call("POST", "/api/import?mode=add", saved).first)
        assertEquals(listOf("Porte", "Cour", "Garage", "Porte", "Cour"), names())
        assertEquals(5, CameraStore.load(ctx).map { it.id }.toSet().size)
        // mode=replace brings back exactly the exported list, with its original ids, the saved
        // password and the exported title.
        assertEquals(200, call("POST", "/api/import?mode=replace", saved).first)
        assertEquals(ids, CameraStore.load(ctx).map { it.id })
        assertEquals("mdp-porte", CameraStore.load(ctx)[0].password)
        assertEquals("Maison Benali", AppSettings.load(ctx).title)
        // Malformed JSON gives 400 and leaves the two cameras from the replace in place.
        assertEquals(400, call("POST", "/api/import?mode=replace", "{\"cameras\": [pas du json").first)
        assertEquals(2, names().size)
    }

    @Test fun photosAreListedServedAndDeleted() {
        val dir = File(ctx.filesDir, "captures").apply { mkdirs() }
        // Porte_1 gets the smaller lastModified; the listing must put Cour_2 first, so newer files
        // come first.
        val old = File(dir, "Porte_1.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)); setLastModified(1_600_000_000_000) }
        File(dir, "Cour_2.jpg").apply { writeBytes(byteArrayOf(4, 5)); setLastModified(1_700_000_000_000) }
        val list = json("/api/captures").getJSONArray("captures")
        assertEquals(listOf("Cour_2.jpg", "Porte_1.jpg"), (0 until list.length()).map { list.getJSONObject(it).getString("name") })
        // The title comes from the file name, with the underscore shown as a space.
        assertTrue(list.getJSONObject(0).getString("title").startsWith("Cour 2"))
        // Served through the pin query parameter with no header, returning the file's raw bytes.
        assertArrayEquals(byteArrayOf(4, 5), call("GET", "/api/capture?name=Cour_2.jpg&pin=$pin", pin = null).second)
        assertEquals(200, call("DELETE", "/api/capture?name=Porte_1.jpg").first)
        assertFalse(old.exists())
        assertEquals(404, call("GET", "/api/capture?name=Porte_1.jpg").first)
        val outside = File(ctx.filesDir, "autre.jpg").apply { writeBytes(byteArrayOf(9)) }
        // An encoded ../ that would reach filesDir/autre.jpg gets 404, and the file outside
        // captures stays.
        assertEquals(404, call("DELETE", "/api/capture?name=..%2Fautre.jpg").first)
        assertTrue(outside.exists())
    }

    @Test fun aValidImageBecomesTheLogoAndABrokenOneIsRefused() {
        // A real 8x8 red PNG, produced through native graphics mode, so the server receives
        // decodable image bytes.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The logo is posted as Base64 text without line breaks; GET returns the same bytes.
        assertEquals(200, call("POST", "/api/logo", Base64.encodeToString(png, Base64.NO_WRAP)).first)
        assertArrayEquals(png, call("GET", "/api/logo").second)
        // Non-image bytes are refused with 400, and the stored logo file still holds the earlier
        // PNG.
        assertEquals(400, call("POST", "/api/logo", Base64.encodeToString("pas une image".toByteArray(), Base64.NO_WRAP)).first)
        assertArrayEquals(png, AppSettings.logoFile(ctx).readBytes())
        assertEquals(200, call("DELETE", "/api/logo").first)
        assertEquals(404, call("GET", "/api/logo").first)
    }

    @Test fun tvRoutesReachTvSetup() {
        CameraStore.update(ctx) { it.add(Camera(name = "Porte", brand = Brand.DAHUA, host = "10.0.0.5")) }
        // An HTML body is refused as not being an M3U list. The body below starts with #EXTM3U and
        // has one #EXTINF entry; it is accepted and counted as one channel.
        val (code, err) = text("POST", "/api/tv/upload", "<html>page</html>")
        assertEquals(400, code)
        assertEquals("Ce fichier n'est pas une liste M3U", JSONObject(err).getString("error"))
        assertEquals(200, call("POST", "/api/tv/upload", "#EXTM3U\n#EXTINF:-1,Une\nhttp://cdn/1.m3u8\n").first)
        val tv = json("/api/tv")
        assertEquals("Fichier M3U" to 1, tv.getString("label") to tv.getInt("count"))
        // The buffer and clock values posted here are read straight back from TvStore.
        assertEquals(200, call("POST", "/api/tv", """{"buffer":${TvStore.BUFFER_SAFE},"clock":true}""").first)
        assertEquals(TvStore.BUFFER_SAFE to true, TvStore.buffer(ctx) to TvStore.showClock(ctx))
    }

    @Test fun telegramModeIsSavedAloneAndATokenLinksTheBot() {
        // Posting only a mode saves it, while Telegram stays not ready because no token has been
        // given.
        assertEquals(200, call("POST", "/api/tg", """{"mode":2}""").first)
        assertEquals(2 to false, AlertPrefs.load(ctx).let { it.tgMode to it.telegramReady })
        val stub = TelegramStub().also { tg = it }
        // Points the Telegram client at the local stub server; tearDown undoes this.
        Telegram.apiBase = stub.start()
        val token = stub.newBot("gravicam_bot")
        // A message from user 4242 gives the link a chat to find. The reply names that user, and
        // the stub records exactly one message sent to chat 4242.
        stub.userWrites(token, 4242, "Nadia", "bonjour")
        val (code, msg) = text("POST", "/api/tg", JSONObject().put("token", token).toString())
        assertEquals(200, code)
        assertTrue(msg.contains("Nadia"))
        val g = json("/api/tg")
        // The mode 2 saved earlier is kept after the token links.
        assertEquals(listOf(true, "Nadia", 2), listOf(g.get("linked"), g.get("chat"), g.get("mode")))
        assertEquals("4242", stub.sent(token).single().chatId)
        // An invalid token gives 400, with an error containing Unauthorized.
        val (badCode, bad) = text("POST", "/api/tg", """{"token":"123:faux"}""")
        assertEquals(400, badCode)
        assertTrue(JSONObject(bad).getString("error").contains("Unauthorized"))
    }
}
