/*
 * Plays channels through TvPlayer from a MiniHttp server on loopback, with a VideoTextureView and
 * a status TextView built directly rather than inside an activity. The server records each request
 * path and User-Agent, serves a repeating 188-byte TS pattern on /live/ paths, and refuses
 * /live/4711.ts. waitFor pumps the main looper in 100 ms steps and collects every visible status
 * text into seen. The onPlaying callback records each state and notes the status visibility when a
 * picture arrives. Each test gets a fresh server and player, and tearDown releases the player
 * before stopping the server.
 */
package com.pelvitra.camview.tv

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.pelvitra.camview.ResourceMonitor
import com.pelvitra.camview.VideoTextureView
import com.pelvitra.camview.web.MiniHttp
import androidx.media3.datasource.DataSpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.ServerSocket
import java.time.Duration

/** Lecture d'une chaîne depuis un petit serveur IPTV local. */
@RunWith(RobolectricTestRunner::class)
class TvPlayerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Request paths and User-Agent headers are appended from the request handler under the lock on
     * asked, in matching order.
     */
    private val asked = ArrayList<String>()
    private val agents = ArrayList<String>()
    /** Un flux MPEG-TS : paquets de 188 octets commençant par 0x47. */
    private val ts = ByteArray(188 * 400) { if (it % 188 == 0) 0x47 else 0 }
    private val server = MiniHttp { r ->
        synchronized(asked) { asked.add(r.path); agents.add(r.header("user-agent").orEmpty()) }
        when {
            // Only the TS form of 4711 is refused, so its .m3u8 twin falls through to the /live/
            // case and is served.
            r.path == "/live/4711.ts" -> MiniHttp.Response(404, "text/plain", "format refusé")
            r.path.startsWith("/live/") -> MiniHttp.Response(200, "video/mp2t", ts)
            else -> MiniHttp.Response(404, "text/plain", "non")
        }
    }
    private lateinit var base: String
    private val video = VideoTextureView(ctx)
    private val status = TextView(ctx)
    /**
     * played keeps every onPlaying value under its own lock. statusAtImage holds the status
     * visibility at the latest true, or -1 if no picture ever arrived.
     */
    private val played = ArrayList<Boolean>()
    private var statusAtImage = -1
    /**
     * Ordered set: each distinct status message is kept once, in the order it first appeared.
     */
    private val seen = LinkedHashSet<String>()
    private lateinit var player: TvPlayer

    @Before fun setUp() {
        base = "http://127.0.0.1:" + server.start()
        player = TvPlayer(video, status).apply { setOnPlaying { synchronized(played) { played.add(it) }; if (it) statusAtImage = status.visibility } }
    }

    @After fun tearDown() {
        player.release()
        server.stop()
    }

    /** Fait tourner l'écran (horloge de l'appli 4 fois plus vite que le temps réel) jusqu'à [cond]. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // Gives up after 20 s of wall time and reports the requests made and the status texts seen
        // so far.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "attendu : $what (demandé : $asked, vu : $seen)" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (status.visibility == View.VISIBLE) seen.add(status.text.toString())
            Thread.sleep(25)
        }
    }

    private fun playedOnce() = synchronized(played) { true in played }

    @Test fun channelPlaysFromTheServer() {
        // The decoder count is read before play and compared after release, so the player must
        // give back every decoder it took.
        val before = ResourceMonitor.decoders.get()
        player.play(listOf("$base/live/101.ts"), "Info 24")
        waitFor("la chaîne s'affiche") { playedOnce() }
        // The status view was already GONE when the first picture arrived.
        assertEquals(View.GONE, statusAtImage)
        assertEquals("/live/101.ts", asked.first())
        assertEquals(TvUa.value, agents.first())
        assertTrue(player.bytes.get() > 0 && player.firstByteAt > 0)
        assertEquals("Info 24", player.channelName)
        player.release()
        assertEquals(before, ResourceMonitor.decoders.get())
    }

    @Test fun deadAddressReconnectsToTheNextAndItsTwin() {
        // A port opened then closed at once refuses connections, which makes the first address
        // dead.
        val dead = ServerSocket(0).use { it.localPort }
        player.play(listOf("http://127.0.0.1:$dead/live/4711.ts", "$base/live/4711.ts"), "Sport")
        waitFor("la chaîne s'affiche par une autre adresse") { playedOnce() }
        // Reconnexion… was shown while the dead address failed, and the second address then
        // played.
        assertTrue(seen.toString(), "Reconnexion…" in seen)
        // Le TS refusé par le serveur, puis sa jumelle HLS, qui joue.
        assertEquals(listOf("/live/4711.ts", "/live/4711.m3u8"), asked)
        // Le refus est retenu : la prochaine fois, le HLS de ce flux passe d'abord.
        assertEquals("$base/live/4711.m3u8", TvStore.orderFormats(ctx, listOf("$base/live/4711.ts", "$base/live/4711.m3u8"))[0])
        // With no refusal recorded for stream 8, its TS URL comes first even when listed second.
        assertEquals("$base/live/8.ts", TvStore.orderFormats(ctx, listOf("$base/live/8.m3u8", "$base/live/8.ts"))[0])
    }

    @Test fun unreachableChannelIsSaidUnavailable() {
        val dead = ServerSocket(0).use { it.localPort }
        player.play(listOf("http://127.0.0.1:$dead/direct"), "Ciné")
        waitFor("la chaîne est dite indisponible") { "Chaîne indisponible pour le moment — nouvel essai…" in seen }
        // The dead direct address shows the reconnect message and then the unavailable one,
        // nothing else appears, and nothing plays.
        assertEquals(listOf("Reconnexion…", "Chaîne indisponible pour le moment — nouvel essai…"), seen.toList())
        assertTrue(!playedOnce() && !player.showing)
    }

    @Test fun aChunkedServerIgnoringTheRangeIsReadFromThePosition() {
        ServerSocket(0).use { ss ->
            Thread {
                ss.accept().use { s ->
                    val r = s.getInputStream().bufferedReader(); while (r.readLine().orEmpty().isNotEmpty()) {}
                    // The server answers a single request with the chunked body 0123 then 456789,
                    // ignoring any range the client asked for.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\n0123\r\n6\r\n456789\r\n0\r\n\r\n".toByteArray())
                }
            }.start()
            val src = RawHttpDataSource.Factory(TvUa.value).createDataSource()
            // Position 5 asks for the stream from byte 5. The server sends from byte 0, so the
            // data source must skip the first 5 of 0123456789 itself, which leaves 56789.
            src.open(DataSpec(Uri.parse("http://127.0.0.1:${ss.localPort}/live/5.ts"), 5))
            val buf = ByteArray(64); var n = 0
            // Reads into the buffer until read returns a negative count, which marks the end of
            // input.
            while (true) { val r = src.read(buf, n, buf.size - n); if (r < 0) break; n += r }
            src.close()
            assertEquals("56789", String(buf, 0, n))
        }
    }

    @Test fun androidPlayerSettingPlaysThroughMediaPlayer() {
        TvStore.setEngine(ctx, TvStore.ENGINE_ANDROID)
        var created = 0
        // The shadow MediaPlayer reports a duration of 60 000 ms, and the create listener counts
        // how many players are built.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, _ -> created++ }
        // The surface callback is fired by hand so that MediaPlayer has a surface to draw into
        // under Robolectric.
        video.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
        player.play(listOf("$base/live/102.ts"), "Musique")
        waitFor("la chaîne s'affiche") { playedOnce() }
        assertEquals(1, created)
        assertNull(player.exo)
        // exo stays null and the local server sees no request, because the shadow MediaPlayer
        // never fetches the URL.
        assertTrue(asked.isEmpty())
    }
}
