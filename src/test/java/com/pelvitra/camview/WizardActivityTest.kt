/*
 * Runs the wizard's automatic tuning and StreamTuner against loopback sockets under Robolectric. A
 * listening ServerSocket stands for a reachable camera, and a port opened then closed at once
 * stands for an unreachable one. Clicking the tuning button starts the probes off the main thread,
 * and awaitResult pumps the main looper until adaptDone is set. Results are read from the visible
 * page text, HealthStore, DiagReport and the streamtuner preferences, which StreamTuner.adapt
 * writes and which its later calls compare against.
 */
package com.pelvitra.camview

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.pelvitra.camview.cap.StreamTuner
import com.pelvitra.camview.events.HealthStore
import com.pelvitra.camview.lic.Access
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class WizardActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Trial sync is switched off before each test and HealthStore states are cleared after it,
     * since both flags and states are global and would leak into other tests.
     */
    @Before fun setUp() { Access.trialSyncOn = false }
    @After fun tearDown() = HealthStore.states.clear()

    /**
     * Page text joins every TextView that is not a Button with newlines, so assertions can match
     * whole report lines and print the page when they fail.
     */
    private fun page(a: WizardActivity) = a.window.decorView.tree().filterIsInstance<TextView>()
        .filter { it !is Button }.joinToString("\n") { it.text }
    private fun tune(a: WizardActivity) =
        a.window.decorView.tree().filterIsInstance<Button>().first { it.text == "Réglage automatique" }.performClick()
    private fun awaitResult(a: WizardActivity) {
        // Polls at most 200 times, idling the main looper then sleeping 25 ms, so it waits about 5
        // s. On timeout it returns silently, and the assertions that follow then fail on the page
        // text.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (a.adaptDone) return; Thread.sleep(25) }
    }
    /** Port fermé : ouvert puis refermé aussitôt. */
    private fun closedPort() = ServerSocket(0).run { val p = localPort; close(); p }

    @Test fun withNoCameraToTuneTheWizardIsDoneAtOnce() {
        // Une caméra de démonstration et une caméra désactivée ne se règlent pas.
        CameraStore.update(ctx) {
            // Neither the demo camera nor the disabled one gets tuned, so the wizard ends at once
            // and adaptResult stays null.
            it += Camera(id = DemoCam.PREFIX + "1", name = "Démo", brand = Brand.HIKVISION, host = "127.0.0.1")
            it += Camera(name = "Éteinte", brand = Brand.HIKVISION, host = "127.0.0.1", enabled = false)
        }
        val a = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
        tune(a)
        assertTrue(page(a), page(a).contains("Aucune caméra à régler : c'est terminé."))
        assertEquals(null, a.adaptResult)
    }

    @Test fun tuningProbesTheCamerasOffTheMainThreadAndReports() {
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { ss ->
            val closed = closedPort()
            val up = Camera(name = "Jardin", brand = Brand.HIKVISION, host = "127.0.0.1", port = ss.localPort)
            val down = Camera(name = "Garage", brand = Brand.DAHUA, host = "127.0.0.1", port = closed)
            CameraStore.update(ctx) { it += up; it += down }
            val a = Robolectric.buildActivity(WizardActivity::class.java).setup().get()
            tune(a)
            // Le clic rend la main tout de suite : la page dit que le réglage tourne.
            assertTrue(page(a), page(a).contains("Réglage automatique en cours…"))
            awaitResult(a)
            // One open port and one closed port give 1 tuned, 0 unchanged and 1 unreachable. The
            // unreachable camera is then listed with its host and port.
            assertTrue(page(a), page(a).contains("Réglage terminé : 1 caméra(s) réglée(s), 0 inchangée(s), 1 injoignable(s)."))
            assertTrue(page(a).contains("• Garage : injoignable (127.0.0.1:$closed)"))
            assertTrue(HealthStore.states.getValue(up.id).online)
            // The measured latency of the loopback connection must fall within 0..2000 ms.
            assertTrue(HealthStore.states.getValue(up.id).latencyMs in 0..2000)
            assertEquals(false, HealthStore.states.getValue(down.id).online)
            // DiagReport.build carries the tuning summary and one line per camera with its brand,
            // host, channel and online state.
            val r = DiagReport.build(ctx)
            assertTrue(r, Regex("Optimisation des sous-flux : le .* : 1 réglée\\(s\\), 0 inchangée\\(s\\), 1 injoignable\\(s\\)").containsMatchIn(r))
            assertTrue(r.contains("1. Jardin · Hikvision · 127.0.0.1 · canal 1 · en ligne ("))
            assertTrue(r.contains("2. Garage · Dahua · 127.0.0.1 · canal 1 · HORS LIGNE"))
        }
    }

    @Test fun streamFollowsTheDecoderBudget() {
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { ss ->
            val hik = Camera(name = "Jardin", brand = Brand.HIKVISION, host = "127.0.0.1", port = ss.localPort)
            CameraStore.update(ctx) { it += hik }
            // Stores a box measurement in the boxcaps preferences with the given sub value, main 1
            // and at 1. StreamTuner.adapt reads this as the decoder budget.
            fun measured(sub: Int) = ctx.getSharedPreferences("boxcaps", 0).edit().putString("measured", JSONObject()
                .put("sub", sub).put("main", 1).put("at", 1L).toString()).commit()
            val plan = ctx.getSharedPreferences("streamtuner", 0)
            // 5 vidéos : un flux principal tient ; la case TV en prend une → sous-flux.
            measured(5)
            // With the wall off, the single camera fits the budget on its main stream. The first
            // adapt tunes it, and a second adapt finds the plan unchanged and reports the camera
            // as kept.
            assertEquals(1, StreamTuner.adapt(ctx, wallEnabled = false).tuned)
            assertEquals("main", plan.getString("plan.${hik.id}", null))
            val again = StreamTuner.adapt(ctx, wallEnabled = false)
            assertEquals(listOf(0, 1), listOf(again.tuned, again.kept))
            // Turning the wall on takes one more decoder, so the same budget moves the camera to
            // its sub-stream.
            StreamTuner.adapt(ctx, wallEnabled = true)
            assertEquals("sub", plan.getString("plan.${hik.id}", null))
            // Une caméra à URL sans sous-flux garde le principal ; une caméra retirée sort du plan.
            val urlCam = Camera(name = "Porte", brand = Brand.CUSTOM, host = "", customUrl = "rtsp://u:p@127.0.0.1:${ss.localPort}/live")
            CameraStore.update(ctx) { it.clear(); it += urlCam }
            // adapt removes the plan entries of cameras that are gone, leaving only the URL
            // camera's key. That camera stays on main because a custom URL offers no sub-stream.
            val r = StreamTuner.adapt(ctx, wallEnabled = true)
            assertTrue(r.notes.contains("Porte : pas de sous-flux, flux principal gardé"))
            assertEquals(setOf("plan.${urlCam.id}"), plan.all.keys.filter { it.startsWith("plan.") }.toSet())
            assertTrue(StreamTuner.status(ctx).contains("0 en sous-flux, 1 en flux principal"))
        }
    }
}
