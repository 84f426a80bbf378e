package com.pelvitra.camview

import android.app.ActivityManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.drawable.BitmapDrawable
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pelvitra.camview.events.AlertPrefs
import com.pelvitra.camview.events.HealthStore
import com.pelvitra.camview.events.Telegram
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.lic.License
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodecList
import telegram.stub.TelegramStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DiagReportTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val cam = Camera(name = "Entrée", brand = Brand.HIKVISION, host = "192.168.1.64",
        username = "admin", password = "motdepasse9")
    private var tg: TelegramStub? = null

    @Before fun setUp() {
        Access.trialSyncOn = false
        // Une box de 1,5 Go avec un décodeur H.264 matériel (niveau 4.1 : six vidéos 576p à 25 i/s).
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = 1536L shl 20; availMem = 512L shl 20 })
        val fmt = MediaFormat.createVideoFormat("video/avc", 1920, 1080)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.box.avc.decoder")
            .setIsHardwareAccelerated(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(fmt).setColorFormats(intArrayOf(21)).setProfileLevels(arrayOf(CodecProfileLevel().apply {
                    profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel41 })).build()).build())
        CameraStore.update(ctx) { it += cam }
        HealthStore.states[cam.id] = HealthStore.State(true, 12)
        val now = System.currentTimeMillis()
        ctx.getSharedPreferences("events", 0).edit().putString("log", JSONArray().put(JSONObject()
            .put("camId", cam.id).put("camName", cam.name).put("time", now - 60_000).put("last", now)
            .put("count", 3).put("kind", "MOTION")).toString()).commit()
        Diag.log("Caméra : rtsp://admin:motdepasse9@192.168.1.64:554/Streaming/Channels/101")
    }

    @After fun tearDown() { tg?.stop(); Telegram.apiBase = "https://api.telegram.org"; HealthStore.states.clear() }

    /** Chaque partie est présente, dans cet ordre. */
    private fun assertInOrder(text: String, vararg parts: String) {
        var at = 0
        for (p in parts) { val i = text.indexOf(p, at); assertTrue("« $p » manque :\n$text", i >= 0); at = i + p.length }
    }

    @Test fun reportDescribesThisBox() {
        val r = DiagReport.build(ctx)
        assertInOrder(r, "Version : 2.9.125 (plus)", "Licence : ", "appareil ${License.deviceCode(ctx)}",
            "Écran : ", "Sortie TV : ", "Mémoire : 1536 Mo (libre 512 Mo)", "Décodeur H.264 : OMX.box.avc.decoder",
            "Décodeur H.265 : —", "Test réel : pas encore fait", "Vidéos en direct autorisées : 6",
            "Flux mosaïque : automatique", "Optimisation des sous-flux : pas encore fait",
            "Événements : aujourd'hui 1 (3 détections)", "×3 (Entrée)", "Chaînes TV : ${com.pelvitra.camview.tv.TvStore.channels(ctx).size}", "Lecture TV (formats de cette box)",
            "H.264 : ", "Box :\n  banc d'essai pas encore fait", "Plan d'affichage : pas encore fait",
            "Flux TV appris : aucun", "Caméras (1)", "1. Entrée · Hikvision · 192.168.1.64 · canal 1 · en ligne (12 ms)",
            "Journal", "Caméra : rtsp://")
        assertFalse(r.contains("motdepasse9"))
    }

    /** Nom daté du rapport. */
    private val dated = Regex("gravicam-diag-\\d{8}-\\d{4}\\.txt")

    private fun choose(label: String?) {
        // Depuis l'écran de licence, bouton « Diagnostic ».
        val a = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        a.window.decorView.tree().filterIsInstance<Button>().first { it.text == "Diagnostic" }.performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val items = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
        assertEquals(AlertPrefs.load(ctx).telegramReady, "Envoyer sur Telegram" in items)
        if (label != null) shadowOf(d).clickOnItem(items.indexOf(label))
    }

    private fun idleUntil(what: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (what()) return; Thread.sleep(50) }
    }

    /** Téléchargements de la box (MediaStore) : garde les lignes ; l'écrit passe par le flux que le test y branche. */
    class Downloads : ContentProvider() {
        val rows = ArrayList<ContentValues>()
        override fun onCreate() = true
        override fun insert(u: Uri, v: ContentValues?) = ContentUris.withAppendedId(u, rows.size.toLong()).also { rows += ContentValues(v) }
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1.also { rows.last().putAll(v) }
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(u: Uri): String? = null
    }

    @Test fun saveWritesTheDatedFileAndSaysWhere() {
        // Ni clé USB ni Téléchargements : le dossier de l'appli, nommé dans la fenêtre.
        choose("Enregistrer (clé USB / Téléchargements)")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Journal enregistré" } == true }
        val f = File(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertTrue(f.name, dated.matches(f.name))
        assertTrue(f.readText().contains("Caméras (1)"))
        // Avec Téléchargements : le fichier y est écrit, visible une fois fini.
        val dl = Robolectric.buildContentProvider(Downloads::class.java).create(MediaStore.AUTHORITY).get()
        val written = ByteArrayOutputStream()
        shadowOf(ctx.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 0), written)
        val name = DiagReport.save(ctx).single().removePrefix("Téléchargements (Download) : ")
        assertTrue(name, dated.matches(name))
        assertEquals(name, dl.rows.single().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(0, dl.rows.single().getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertTrue(written.toString("UTF-8").startsWith("GraviCam — rapport de diagnostic"))
    }

    @Test fun telegramShowsOnceLinkedAndSendsTheFile() {
        choose(null)        // non lié : pas de choix Telegram
        val stub = TelegramStub().also { tg = it }
        Telegram.apiBase = stub.start()
        val token = stub.newBot("gravicam_bot")
        stub.userWrites(token, 4242, "Nadia", "/start")
        AlertPrefs(tgToken = token, tgChat = "4242", tgChatName = "Nadia").save(ctx)
        choose("Envoyer sur Telegram")
        idleUntil { stub.sent(token).isNotEmpty() }
        val doc = stub.sent(token).single()
        assertTrue(doc.fileName, dated.matches(doc.fileName))
        assertTrue(String(doc.bytes, Charsets.UTF_8).contains("Alertes : activées · Présent · Telegram lié"))
        assertFalse(String(doc.bytes, Charsets.UTF_8).contains(token))
    }

    @Test fun qrCodeServesTheReportUntilClosed() {
        choose("Envoyer par téléphone (QR code)")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val bmp = ((shadowOf(d).view as ImageView).drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val url = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
        assertTrue(URL(url).readText().startsWith("GraviCam — rapport de diagnostic"))
        d.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(runCatching { URL(url).readText() }.isFailure)
    }
}
