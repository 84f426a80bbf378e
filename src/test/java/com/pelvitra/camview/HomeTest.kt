package com.pelvitra.camview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.web.MiniHttp
import com.pelvitra.camview.web.WebHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

private fun Activity.texts() = window.decorView.tree().filterIsInstance<TextView>().map { it.text.toString() }
private fun Activity.button(label: String) = window.decorView.tree().filterIsInstance<Button>().first { it.text == label }

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L

    @Before fun setUp() {
        Access.trialSyncOn = false
        UpdateCheck.testJson = "{}"          // pas de réseau : fichier des versions sans édition
    }

    @After fun tearDown() { Access.testNow = null; UpdateCheck.testJson = null; UpdateCheck.testNow = null; WebHost.stop() }

    private fun home(stay: Boolean = false): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java,
        Intent(ctx, HomeActivity::class.java).putExtra("stay", stay)).setup().get()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Attend l'apparition d'un texte (vérification de version sur un fil à part). */
    private fun waitText(a: Activity, s: String): Boolean {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (s in a.texts()) return true; Thread.sleep(20) }
        return false
    }

    private fun pastTrial() { Access.testNow = Access.trialStart(ctx) + 8 * day }

    @Test fun startShowsEveryEntryAndOpensItsScreen() {
        val a = home()
        val ip = MiniHttp.lanAddress()
        assertTrue(WebHost.running)
        assertTrue(L.t("Interface web") + " : " + (if (ip == null) "pas de réseau local" else "http://$ip:${WebHost.port}") in a.texts())
        for ((label, cls) in listOf("Télévision" to TvActivity::class.java, "Guide des programmes" to TvActivity::class.java,
                "Ajouter une caméra" to ScanActivity::class.java, "Réglage automatique des flux" to WizardActivity::class.java,
                "Licence" to LicenseActivity::class.java)) {
            a.button(label).performClick()
            val i = shadowOf(a).nextStartedActivity
            assertEquals(label, cls.name, i.component!!.className)
            assertEquals(label == "Guide des programmes", i.getBooleanExtra(TvActivity.EXTRA_GUIDE, false))
        }
        a.button("Diagnostic").performClick()
        assertEquals("Sauvegarder le journal", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Astuces : une entrée par animation, chacune ouvre la sienne.
        a.button("Astuces").performClick()
        val list = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(TipAnimView.Kind.values().size, list.listView.count)
        shadowOf(list).clickOnItem(TipAnimView.Kind.ALERT.ordinal)
        val tip = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.tree().filterIsInstance<TipAnimView>().single()
        assertEquals(TipAnimView.Kind.ALERT, tip.kind)
    }

    @Test fun webEntryOpensTheShareOnlyWhileItsDialogIsOpen() {
        val a = home()
        fun get(url: String, path: String, pin: String? = null) = (URL(url + path).openConnection() as HttpURLConnection)
            .run { pin?.let { setRequestProperty("X-Pin", it) }; responseCode }
        fun share(): Pair<android.app.AlertDialog, String> {
            a.button("Interface web").performClick()
            val dlg = ShadowAlertDialog.getLatestAlertDialog()
            return dlg to shadowOf(dlg).message.toString()
        }
        val url = "http://${MiniHttp.lanAddress()}:${WebHost.port}/"
        assertEquals(401, get(url, "api/cameras"))
        val (open, msg) = share()
        assertTrue(msg.endsWith("\n" + url))
        assertEquals(listOf(200, 200), listOf(get(url, "api/cameras"), get(url, "api/tv")))
        open.dismiss(); idle(0)
        assertEquals(401, get(url, "api/cameras"))
        // Avec webCode : le code de séance affiché est demandé, et meurt avec le dialogue.
        AppSettings.load(ctx).apply { webCode = true }.save(ctx)
        val (coded, text) = share()
        val code = text.substringAfter(url + "\nCode PIN : ")
        assertTrue(code.matches(Regex("\\d{6}")))
        assertEquals(listOf(401, 200), listOf(get(url, "api/cameras"), get(url, "api/cameras", code)))
        coded.dismiss(); idle(0)
        assertEquals(401, get(url, "api/cameras", code))
    }

    @Test fun newsShowOnceAfterAnUpdateNotOnAFreshInstall() {
        val pi = shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName)
        pi.firstInstallTime = 1_000_000L; pi.lastUpdateTime = pi.firstInstallTime
        home(); idle(2000)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        // Mise à jour vers la version du registre : la fenêtre s'ouvre une fois.
        ctx.getSharedPreferences("news", Context.MODE_PRIVATE).edit().clear().commit()
        pi.lastUpdateTime = pi.firstInstallTime + 60_000L
        home(); idle(2000)
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Nouveautés · version " + News.ENTRIES[0].first, shadowOf(dlg).title)
        assertTrue(shadowOf(dlg).message.startsWith("•  " + News.ENTRIES[0].second[0].first))
        home(); idle(2000)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test fun licenceEndNoticeStages() {
        assertEquals(listOf(null, 15, 15, 3, 3, 0, null), listOf(16, 15, 4, 3, 1, 0, -1).map { HomeNotices.stage(it) })
    }

    @Test fun freeModeBannerShowsOnceWhenCamerasArePaused() {
        pastTrial()
        CameraStore.update(ctx) { l -> repeat(3) { l.add(Camera(name = "Cam $it", brand = Brand.DAHUA, host = "10.0.0.${it + 2}")) } }
        val a = home(stay = true); idle(HomeNotices.delayMs)
        assertTrue(L.f("Mode Gratuit : %d caméras en direct. Les %d autres sont gardées, en pause.", 2, 1) in a.texts())
        a.button("Plus tard").performClick()
        assertFalse("Plus tard" in a.texts())
        val b = home(stay = true); idle(HomeNotices.delayMs)
        assertFalse(b.texts().any { it.startsWith("Mode Gratuit") })
    }

    @Test fun newerVersionShowsUpdateNoticeAndChoicesAreKept() {
        fun json(code: Int) = """{"plus":{"code":$code,"version":"3.0.$code","text":{"fr":"Plus rapide."}}}"""
        UpdateCheck.testJson = json(40000)
        val a = home(); idle(HomeNotices.delayMs)
        assertTrue(waitText(a, "Nouvelle version 3.0.40000 disponible"))
        a.button("Plus tard").performClick()
        assertFalse(waitText(home().also { idle(HomeNotices.delayMs) }, "Nouvelle version 3.0.40000 disponible"))
        // Rappel 30 jours plus tard, une seule fois.
        UpdateCheck.testNow = System.currentTimeMillis() + 31 * day
        val again = home(); idle(HomeNotices.delayMs)
        assertTrue(waitText(again, "Nouvelle version 3.0.40000 disponible"))
        again.button("Plus tard").performClick()
        UpdateCheck.testNow = System.currentTimeMillis() + 62 * day
        assertFalse(waitText(home().also { idle(HomeNotices.delayMs) }, "Nouvelle version 3.0.40000 disponible"))
        // Une autre version s'annonce ; « Ne plus afficher » coupe toutes les suivantes.
        UpdateCheck.testJson = json(40001)
        val b = home(); idle(HomeNotices.delayMs)
        assertTrue(waitText(b, "Nouvelle version 3.0.40001 disponible"))
        b.button("Ne plus afficher").performClick()
        UpdateCheck.testJson = json(40002)
        assertFalse(waitText(home().also { idle(HomeNotices.delayMs) }, "Nouvelle version 3.0.40002 disponible"))
    }

    @Test fun arabicTurnsScreensRightToLeft() {
        AppSettings.load(ctx).apply { language = "ar" }.save(ctx)
        val a = home()
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.window.decorView.layoutDirection)
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.window.decorView.tree().filterIsInstance<Button>().first().layoutDirection)
        assertEquals(ArTv.map.getValue("Compte Xtream"), L.t("Compte Xtream"))
        val lic = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        assertEquals(View.LAYOUT_DIRECTION_RTL, lic.window.decorView.layoutDirection)
        AppSettings.load(ctx).apply { language = "fr" }.save(ctx)
        assertEquals(View.LAYOUT_DIRECTION_LTR, home().window.decorView.layoutDirection)
    }

    @Test fun pastTheTrialAScreenOpensTheLicenceOnceAndStayKeepsFree() {
        pastTrial()
        assertNull(shadowOf(home(stay = true)).nextStartedActivity)
        assertNull(shadowOf(home()).nextStartedActivity)
        // Nouvel essai terminé : une ouverture, avec la raison, puis plus rien.
        Access.testReset(ctx); pastTrial()
        val i = shadowOf(home()).nextStartedActivity
        assertEquals(LicenseActivity::class.java.name, i.component!!.className)
        assertEquals("trial_end", i.getStringExtra(LicenseActivity.EXTRA_REASON))
        assertNull(shadowOf(home()).nextStartedActivity)
    }
}
