package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.lic.LicShare
import com.pelvitra.camview.lic.License
import com.pelvitra.camview.lic.Premium
import com.pelvitra.camview.stubs.LicenceServerStandIn
import com.pelvitra.camview.tv.TvStore
import com.pelvitra.camview.web.MiniHttp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

@RunWith(RobolectricTestRunner::class)
class LicenseActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        Access.trialSyncOn = false; Access.testNow = null
        Premium.server = LicenceServerStandIn.start()
        Access.testReset(ctx)
    }

    @After fun tearDown() {
        Access.trialSyncOn = false; Access.testNow = null
        LicShare.stop(); LicenceServerStandIn.stop(); Premium.server = Edition.LIC_SERVER
    }

    private fun open(reason: String? = null): LicenseActivity =
        Robolectric.buildActivity(LicenseActivity::class.java, Intent(ctx, LicenseActivity::class.java)
            .apply { if (reason != null) putExtra(LicenseActivity.EXTRA_REASON, reason) }).setup().get()

    private fun texts(v: View) = v.tree().filterIsInstance<TextView>().joinToString("\n") { it.text }
    private fun click(a: Activity, label: String) {
        a.window.decorView.tree().filterIsInstance<Button>().first { it.text == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Ticket GC1- pour [box], signé d'une clé tirée ici : la box ne doit pas la reconnaître. */
    private fun forged(box: String): String {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val payload = "$box;16;1;0".toByteArray()
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(kp.private); update(payload); sign() }
        val b = byteArrayOf(payload.size.toByte()) + payload + sig
        val b32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"; val sb = StringBuilder(); var acc = 0; var bits = 0
        for (x in b) { acc = (acc shl 8) or (x.toInt() and 0xFF); bits += 8
            while (bits >= 5) { bits -= 5; sb.append(b32[(acc shr bits) and 31]) } }
        if (bits > 0) sb.append(b32[(acc shl (5 - bits)) and 31])
        return "GC1-" + sb.chunked(5).joinToString("-")
    }

    @Test fun freshInstallShowsSevenDayTrialAndBoxCode() {
        val a = open()
        val t = texts(a.window.decorView)
        assertTrue(t, t.contains("Période d'essai : 7 jour(s) restant(s)"))
        val code = License.deviceCode(ctx)
        assertTrue(code, code.matches(Regex("[A-Z0-9]{5,}")))
        assertTrue(t, t.contains(code.substring(0, 4) + "-" + code.substring(4)))
        assertEquals(code, License.deviceCode(ctx))
    }

    @Test fun trialEndContinuesInFreeWithTvClosed() {
        Access.trialStart(ctx)
        Access.testNow = System.currentTimeMillis() + 8 * 86_400_000L
        assertEquals(Access.Kind.FREE, Access.state(ctx).kind)
        assertTrue(TvStore.channels(ctx).isEmpty())
        for (how in listOf("button", "back")) {
            val a = open("trial_end")
            assertTrue(texts(a.window.decorView).contains("ESSAI DE 7 JOURS TERMINÉ"))
            if (how == "button") click(a, "Continuer en Gratuit") else a.onBackPressed()
            val next = shadowOf(a).nextStartedActivity
            assertEquals(HomeActivity::class.java.name, next.component?.className)
            assertTrue(next.getBooleanExtra("stay", false))
            assertTrue(a.isFinishing)
        }
    }

    @Test fun badCodesAreRefusedWithTheirReason() {
        val a = open()
        click(a, "Entrer un code")
        val choice = dialog()
        shadowOf(choice).clickOnItem(1)                 // « Saisir le code à la télécommande »
        shadowOf(Looper.getMainLooper()).idle()
        val input = dialog()
        input.window!!.decorView.tree().filterIsInstance<EditText>().first().setText(forged(License.deviceCode(ctx)))
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(dialog().window!!.decorView).contains("Signature non valable"))

        assertTrue(License.activate(ctx, "GC1-ABC!DEF")!!.startsWith("Code mal formé"))
        assertTrue(License.activate(ctx, "XYZ-" + forged(License.deviceCode(ctx)).drop(4))!!.startsWith("Code mal formé"))
        assertTrue(License.activate(ctx, forged("ZZZZZZZZ"))!!.startsWith("Ce code est pour une autre box (ZZZZ-ZZZZ)"))
        assertNull(License.stored(ctx))
        assertEquals(Access.Kind.TRIAL, Access.state(ctx).kind)
    }

    @Test fun phonePageRefusesForgedCode() {
        val a = open()
        val url = LicShare.start(a)
        if (MiniHttp.lanAddress() == null) { assertNull(url); return }
        var activated = false
        LicShare.onActivated = { activated = true }
        val page = URL(url).openStream().use { String(it.readBytes()) }
        assertTrue(page, page.contains("<textarea name=\"code\""))
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(("code=" + java.net.URLEncoder.encode(forged(License.deviceCode(ctx)), "UTF-8")).toByteArray()) }
        assertEquals(403, c.responseCode)
        assertTrue(String(c.errorStream.readBytes()).contains("Signature non valable"))
        assertTrue(!activated && License.stored(ctx) == null)
    }

    @Test fun scanShowsBoxCodeAndItsQr() {
        val a = open()
        click(a, "Scannez pour copier le code")
        val d = dialog()
        val code = License.deviceCode(ctx).let { it.substring(0, 4) + "-" + it.substring(4) }
        assertTrue(texts(d.window!!.decorView).contains(code))
        val bmp = d.window!!.decorView.tree().filterIsInstance<ImageView>().firstNotNullOf { it.drawable as? BitmapDrawable }.bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))))
        assertEquals(code, read.text)
    }

    @Test fun diagnosticOpensReportChoice() {
        click(open(), "Diagnostic")
        assertTrue(texts(dialog().window!!.decorView).contains("Sauvegarder le journal"))
    }

    @Test fun trialSyncWithRefusingServerKeepsBoxDate() {
        Access::class.java.getDeclaredField("trialSynced").apply { isAccessible = true }.setBoolean(null, false)
        Access.trialSyncOn = true
        val why = "serveur de l'essai non joint (réponse 403) → date gardée sur la box"
        val before = Diag.text().split(why).size
        val start = Access.trialStart(ctx)
        val until = System.currentTimeMillis() + 10_000
        while (Diag.text().split(why).size == before && System.currentTimeMillis() < until) Thread.sleep(50)
        assertTrue(Diag.text(), Diag.text().split(why).size > before)
        assertEquals(start, ctx.getSharedPreferences("lic", Context.MODE_PRIVATE).getLong("trialStart", 0))
        assertTrue(Premium.lastStatus(ctx)!!.startsWith("réponse 403"))
    }

    @Test fun licenceDaysCountToTheLastDayIncluded() {
        val now = System.currentTimeMillis()
        val today = Math.floorDiv(now + java.util.TimeZone.getDefault().getOffset(now), 86_400_000L)
        val year = License.Info(4, false, false, today + 3)
        assertEquals(3, year.daysLeft(now))
        assertTrue(!year.expired(now + 3 * 86_400_000L) && year.expired(now + 4 * 86_400_000L))
        assertEquals(java.text.SimpleDateFormat("dd/MM/yyyy").format(java.util.Date(now + 3 * 86_400_000L)), year.endLabel())
        val life = License.Info(16, true, true, 0)
        assertTrue(life.endLabel() == null && !life.expired(Long.MAX_VALUE / 2))
    }
}
