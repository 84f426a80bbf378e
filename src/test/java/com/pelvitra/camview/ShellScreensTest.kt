package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.tv.Channel
import com.pelvitra.camview.tv.Programme
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellScreensTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private fun Activity.views() = window.decorView.tree()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun addCameraFormFollowsTheWebRules() {
        Access.trialSyncOn = false
        val a = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        fun field(hint: String) = a.views().filterIsInstance<EditText>().first { it.hint == hint }
        val add = a.views().filterIsInstance<Button>().first { it.text == "Ajouter" }
        add.performClick()
        assertTrue("Entrez l'adresse IP" in a.views().filterIsInstance<TextView>().map { it.text.toString() })
        assertTrue(CameraStore.load(ctx).isEmpty())
        // Marque « Autre » : seule l'URL RTSP compte.
        a.views().filterIsInstance<Button>().first { it.text.startsWith("Marque") }.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Brand.CUSTOM.ordinal)
        assertEquals(View.GONE, field("Adresse IP").visibility)
        field("URL RTSP").setText("rtsp://10.0.0.9/live")
        field("Nom").setText("Portail"); field("Mot de passe").setText(" p w ")
        add.performClick()
        val cam = CameraStore.load(ctx).single()
        assertEquals(listOf("Portail", "rtsp://10.0.0.9/live", " p w "), listOf(cam.name, cam.customUrl, cam.password))
        assertTrue(a.isFinishing)
    }

    @Test fun programPagePlaysTheCurrentProgrammeAndGoesBack() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        var chosen: Channel? = null; var back = 0
        val page = ProgramPage(a, { chosen = it }, { back++ })
        a.setContentView(page)
        a.window.decorView.requestFocusFromTouch()            // télécommande : hors du mode tactile
        val now = System.currentTimeMillis(); val h = 3_600_000L
        val c = Channel("c1", "Canal 1", listOf("http://127.0.0.1/1.ts"))
        page.show(c, listOf(Programme("Avant", now - 2 * h, now - h), Programme("Journal", now - h, now + h, "Les titres"),
            Programme("Après", now + h, now + 2 * h)))
        idle()
        assertTrue(page.isOpen); assertEquals("c1", page.channelId)
        val texts = page.tree().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.any { it.endsWith("Journal") && it.startsWith("●") } && "Les titres" in texts && "Après" in texts)
        fun key(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { page.handleKey(KeyEvent(it, code)) }
        // OK ailleurs que sur le programme en cours : rien.
        page.findFocus().focusSearch(View.FOCUS_DOWN)!!.requestFocus()
        assertEquals(listOf(false, false), key(KeyEvent.KEYCODE_DPAD_CENTER)); assertNull(chosen)
        page.findFocus().focusSearch(View.FOCUS_UP)!!.requestFocus()
        assertEquals(listOf(true, true), key(KeyEvent.KEYCODE_DPAD_CENTER)); assertEquals(c, chosen)
        key(KeyEvent.KEYCODE_BACK); assertEquals(1, back)
        page.close()
        assertFalse(page.isOpen); assertNull(page.channelId)
    }

    @Test fun longBackOpensTheTvMainMenuAndIsNotAlsoABack() {
        Access.trialSyncOn = false
        val a = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val nav = a.views().filterIsInstance<SideNav>().single()
        assertEquals(View.GONE, nav.visibility)
        a.window.decorView.requestFocusFromTouch()
        val t = SystemClock.uptimeMillis()
        a.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        a.dispatchKeyEvent(KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
        a.dispatchKeyEvent(KeyEvent(t, t + 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        idle()
        assertEquals(View.VISIBLE, nav.visibility)
        assertTrue(nav.hasFocus())
        assertFalse(a.isFinishing)
    }

    @Test fun reportHidesPasswordsTokensAndAccountPaths() {
        Diag.log("Xtream : http://tv.example:8080/live/jean/s3cret/42.ts")
        Diag.log("Caméra rtsp://admin:motdepasse@10.0.0.5:554/stream password=abc123 token: t0k3n")
        val out = Diag.redact(Diag.text())
        listOf("jean", "s3cret", "motdepasse", "abc123", "t0k3n").forEach { assertFalse(it, it in out) }
        assertTrue("http://tv.example:8080/live/" in out && "10.0.0.5:554/stream" in out)
    }

    @Test fun channelLogoLoadsInTheBackgroundAndEmptyClears() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/logo.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { o -> o.write(png) } }
        srv.start()
        try {
            val v = ImageView(ctx)
            Img.url(v, "http://127.0.0.1:${srv.address.port}/logo.png", 32)
            repeat(200) { if (v.drawable == null) { Thread.sleep(10); idle() } }
            assertEquals(32, (v.drawable as BitmapDrawable).bitmap.width)
            Img.url(v, "", 32)
            assertNull(v.drawable)
        } finally { srv.stop(0) }
    }
}
