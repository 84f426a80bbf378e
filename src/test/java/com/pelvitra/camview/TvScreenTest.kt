/*
 * Drives the TV activity under Robolectric the way a viewer would, through key presses, idle
 * periods and the menus, and inherits from TvScreenFixture. Each test loads a playlist with
 * loadM3u or loadXtream and usually stores a last channel first, because open starts playing that
 * channel at once. streamed(n) then waits for the /live/n.ts request to reach the server's record
 * in asked. Assertions read the screen back through tree() and shown(), the channel panel,
 * Robolectric toasts and dialogs, and TvStore. Key presses and idle times must follow the order
 * the screen reacts in, since many steps rely on the 1.5 s digit delay or the 1 s autoplay rest.
 */
package com.pelvitra.camview

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.view.KeyEvent.*
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextClock
import com.pelvitra.camview.tv.GuideLoader
import com.pelvitra.camview.tv.TvPlayer
import com.pelvitra.camview.tv.TvStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Collections
import java.util.concurrent.CountDownLatch

/** L'écran TV comme un usager s'en sert : lecture, touches, menus, guide, sélecteur. */
@RunWith(RobolectricTestRunner::class)
class TvScreenTest : TvScreenFixture() {
    /**
     * True only when the exact text t is one of the shown strings, so a banner check must match
     * the whole number-and-name line, two spaces included, and not just part of it.
     */
    private fun Activity.banner(t: String) = t in shown()
    /** Attend que la chaîne n (flux /live/n.ts) soit demandée au serveur. */
    private fun streamed(n: Int) = waitFor("flux $n") { "/live/$n.ts" in asked }

    @Test fun opensOnTheLastChannelAndPlaysIt() {
        loadM3u()
        TvStore.setLastChannel(ctx, id("Sport 2"))
        val a = open()
        // The cover is taken as the parent of the only ProgressBar on screen, so a second
        // ProgressBar, or a different parent, breaks this lookup.
        val cover = a.window.decorView.tree().filterIsInstance<ProgressBar>().single().parent as FrameLayout
        // The player is read by reflection from the private field named player, so renaming that
        // field in TvActivity breaks this test.
        val player = TvActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(a) as TvPlayer
        waitFor("la chaîne s'affiche") { cover.visibility == View.GONE }
        // Le rideau s'est effacé en fondu sur la première image, arrivée par le client HTTP.
        assertEquals(0f, cover.alpha)
        // A non-zero byte count and firstByteAt show that the picture came from data actually
        // read, and not just from the cover being hidden.
        assertTrue(player.bytes.get() > 0 && player.firstByteAt > 0)
        // The playlist comes first and channel 4's stream second, so Sport 2 started without any
        // other stream being requested before it.
        assertEquals(listOf("/list.m3u", "/live/4.ts"), asked.take(2))
        assertEquals(id("Sport 2"), a.panel().playingId)
    }

    @Test fun keysZapWithinTheGroupAndDigitsJump() {
        loadM3u()
        TvStore.setLastChannel(ctx, id("Sport 1"))
        // With Sport 1 stored, playback starts on stream 3. DPAD_DOWN moves to Sport 2, and a
        // second DPAD_DOWN comes back to Sport 1, so zapping wraps around inside the Sport group.
        val a = open(); streamed(3)
        key(a, KEYCODE_DPAD_DOWN); streamed(4)
        assertTrue(a.banner("4  Sport 2"))
        key(a, KEYCODE_DPAD_DOWN); assertTrue(a.banner("3  Sport 1"))
        key(a, KEYCODE_CHANNEL_UP); assertTrue(a.banner("4  Sport 2"))
        // Numéro tapé : saut 1,5 s après le dernier chiffre ; le zap suit alors le groupe Infos.
        key(a, KEYCODE_2); assertTrue(a.shown().contains("2"))
        // After 1000 ms of the 1500 ms delay the typed 2 has not jumped yet, so Sport 2 is still
        // playing. The next 500 ms complete the delay and stream 2 is requested.
        idle(1000); assertEquals(id("Sport 2"), a.panel().playingId)
        idle(500); streamed(2); assertTrue(a.banner("2  Info Monde"))
        // PAGE_DOWN now zaps inside the Infos group of the channel just reached, and lands on
        // channel 1.
        key(a, KEYCODE_PAGE_DOWN); assertTrue(a.banner("1  Info 24"))
        // Typing 9 then 7 builds 97, which matches no channel. Once the delay ends, a toast says
        // so and Info 24 keeps playing.
        key(a, KEYCODE_9); key(a, KEYCODE_7); idle(1500)
        assertEquals("Numéro inconnu", ShadowToast.getTextOfLatestToast())
        assertEquals(id("Info 24"), a.panel().playingId)
        // LAST_CHANNEL goes back to the channel played just before. The failed number did not
        // change it.
        key(a, KEYCODE_LAST_CHANNEL); assertTrue(a.banner("2  Info Monde"))
    }

    @Test fun okOpensTheListAndLongOkOrMenuThePlayerMenu() {
        // Total memory is set to 1536 shl 20 bytes, that is 1536 MiB, before open. This is the
        // small box for which the 4K channel starts on its FHD variant.
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1536L shl 20 })
        loadM3u()
        TvStore.setLastChannel(ctx, id("Sport 1"))
        val a = open(); streamed(3)
        key(a, KEYCODE_DPAD_CENTER)
        // OK during playback opens the panel with the cursor on the channel playing.
        assertTrue(a.panel().isOpen() && a.panel().selectedChannel()?.name == "Sport 1")
        key(a, KEYCODE_BACK); assertFalse(a.panel().isOpen())
        // Petite box : la version FHD de la chaîne 4K joue, la 4K reste au choix.
        key(a, KEYCODE_5); idle(1500); streamed(6)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Version FHD choisie"))
        // OK sent with repeat = 8 counts as a long press. It opens the player menu rather than the
        // panel, which stays closed.
        key(a, KEYCODE_DPAD_CENTER, repeat = 8)
        assertFalse(a.panel().isOpen())
        assertEquals(listOf("Ajouter aux favoris", "Chaîne précédente", "Remplir l'écran", "Guide des chaînes", "Qualité : passer en 4K"), items())
        // Choosing 4K requests stream 5, the heavy variant itself.
        choose("passer en 4K"); streamed(5)
        key(a, KEYCODE_MENU); choose("Remplir l'écran")
        assertTrue(a.window.decorView.tree().filterIsInstance<VideoTextureView>().single().fill)
        // The menu follows the state: after filling, the fill entry reads Image entière, and on 4K
        // the quality entry offers FHD again.
        key(a, KEYCODE_MENU); assertTrue(items().containsAll(listOf("Image entière", "Qualité : revenir en FHD")))
        choose("Ajouter aux favoris")
        assertEquals("Ajoutée aux favoris : Cinéma 4K", ShadowToast.getTextOfLatestToast())
        assertTrue(TvStore.isFavorite(ctx, id("Cinéma 4K")))
        // Chaîne précédente returns to Sport 1, so the FHD-to-4K switch did not count as a channel
        // change.
        key(a, KEYCODE_MENU); choose("Chaîne précédente"); assertEquals(id("Sport 1"), a.panel().playingId)
        key(a, KEYCODE_MENU); choose("Guide des chaînes")
        assertTrue(a.window.decorView.tree().filterIsInstance<SideNav>().single().isShown)
    }

    @Test fun guidePreviewsNowNextAndTheProgrammePagePlaysThenBackWalks() {
        loadXtream()
        // Xtream channel ids are x: followed by the stream id, so x:102 plays stream 102 under the
        // account's user and password path.
        TvStore.setLastChannel(ctx, "x:102")
        val a = open()
        waitFor("Sport TV joue") { "/live/ali/s3cret/102.ts" in asked }
        key(a, KEYCODE_DPAD_CENTER)
        val p = a.panel()
        // The panel lists the three Xtream channels, 101, 102 and 103, in that order.
        assertEquals(listOf("Journal TV", "Sport TV", "Ciné TV"), p.names())
        key(a, KEYCODE_DPAD_UP); assertEquals("Journal TV", p.selectedChannel()?.name)
        // ▶ sur une chaîne de la liste : sa page programme (dès que son guide est là), OK y joue la chaîne.
        key(a, KEYCODE_DPAD_RIGHT)
        // The programme page opens only once that channel's guide has arrived, so the test waits
        // for a line ending with its current title.
        waitFor("la page programme") { a.shown().any { it.endsWith("Journal") } }
        assertTrue(a.shown().containsAll(listOf("Journal TV", "Les titres du jour", "Météo")))
        key(a, KEYCODE_DPAD_CENTER)
        waitFor("Journal TV joue") { "/live/ali/s3cret/101.ts" in asked }
        // Playing from the programme page closes the page and the panel together.
        assertFalse(a.shown().contains("Météo") || p.isOpen())
        // Retour : programme → liste → regard → guide.
        key(a, KEYCODE_DPAD_CENTER); key(a, KEYCODE_DPAD_RIGHT)
        assertTrue(a.shown().contains("Météo"))
        key(a, KEYCODE_BACK); assertTrue(p.isShown && !a.shown().contains("Météo"))
        // L'horloge n'est pas réglée : elle ne revient pas avec la liste.
        assertFalse(a.window.decorView.tree().filterIsInstance<TextClock>().single().isShown)
        assertEquals("Journal TV", p.selectedChannel()?.name)
        key(a, KEYCODE_BACK); assertFalse(p.isShown)
        // The third Back, pressed from the bare picture, opens the guide whose preview is checked
        // below.
        key(a, KEYCODE_BACK)
        val hm = java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)
        // Expected times come from now and hour, formatted HH:mm in the US locale, so the strings
        // match the preview text exactly.
        fun at(t: Long) = hm.format(java.util.Date(t))
        // Journal TV has a full guide. Its preview shows the current slot from half an hour ago to
        // half an hour ahead, the title on the next line, then an Ensuite line for the following
        // slot.
        waitFor("l'aperçu du guide complet") { "${at(now - hour / 2)} – ${at(now + hour / 2)}\nJournal" in a.shown() }
        assertTrue(a.shown().containsAll(listOf("Les titres du jour", "Ensuite · ${at(now + hour / 2)} – ${at(now + hour)}  Météo")))
        // Le curseur sur Sport TV : son EPG court (pas de guide complet pour elle).
        key(a, KEYCODE_DPAD_DOWN)
        // Sport TV falls back on the short EPG, with slots of a quarter hour around now, so its
        // preview differs from Journal TV's.
        waitFor("l'EPG court") { "${at(now - hour / 4)} – ${at(now + hour / 4)}\nMatch" in a.shown() }
        assertTrue(a.shown().contains("Ensuite · ${at(now + hour / 4)} – ${at(now + hour)}  Après-match"))
        // Guide : ◀ ◀ mène au menu latéral, Retour le quitte pour la liste.
        key(a, KEYCODE_DPAD_LEFT); key(a, KEYCODE_DPAD_LEFT)
        val nav = a.window.decorView.tree().filterIsInstance<SideNav>().single()
        assertTrue(nav.hasFocus())
        // From the side menu, Back returns focus to the channel list and does not finish the
        // activity.
        key(a, KEYCODE_BACK); assertTrue(p.channelsFocused && !a.isFinishing)
    }

    @Test fun theWantedChannelsGuideStaysAheadOfABackgroundPass() {
        loadXtream()
        val src = TvStore.source(ctx); val ch = TvStore.channels(ctx)
        val order = Collections.synchronizedList(ArrayList<Int>()); val busy = CountDownLatch(1)
        // testFetch records each stream id. Its first call blocks on the latch, so every later
        // request has to wait behind it.
        GuideLoader.testFetch = { sid -> order += sid; if (order.size == 1) busy.await(); emptyList() }
        // Journal TV (101) starts fetching and holds the loader until the latch is released.
        GuideLoader.urgent(ch[0], src); waitFor("le premier guide") { order.size == 1 }
        // Ciné TV est demandée, puis son groupe entier part en passe de fond.
        GuideLoader.urgent(ch[2], src); GuideLoader.enqueue(ch, src)
        busy.countDown(); waitFor("les trois guides") { order.size == 3 }
        // 101 was already running, the urgent 103 overtakes the queued pass, and 102 from that
        // pass comes last.
        assertEquals(listOf(101, 103, 102), order)
    }

    @Test fun pickerReturnsTheChosenChannel() {
        loadM3u()
        // EXTRA_PICK makes the screen a picker. Clicking a channel finishes with RESULT_OK and the
        // channel id in EXTRA_CHANNEL, and no stream is ever requested.
        val a = open { putExtra(TvActivity.EXTRA_PICK, true) }
        a.panel().clickChannel("Sport 2")
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(id("Sport 2"), shadowOf(a).resultIntent.getStringExtra(TvActivity.EXTRA_CHANNEL))
        assertTrue(asked.none { it.startsWith("/live/") })
    }

    @Test fun autoplayStartsTheChannelUnderARestingCursorAndTheClockShows() {
        loadM3u()
        TvStore.setAutoPlay(ctx, true); TvStore.setShowClock(ctx, true)
        TvStore.setLastChannel(ctx, id("Info 24"))
        val a = open(); streamed(1)
        val clock = a.window.decorView.tree().filterIsInstance<TextClock>().single()
        assertTrue(clock.isShown)
        key(a, KEYCODE_DPAD_CENTER)
        val p = a.panel()
        // Le curseur passe sur Info Monde sans s'y arrêter 1 s, puis reste sur Sport 1.
        key(a, KEYCODE_DPAD_DOWN); idle(500)
        key(a, KEYCODE_DPAD_DOWN); assertEquals("Sport 1", p.selectedChannel()?.name)
        // Half of the 1 s rest has passed, so Info 24 still plays. After the other half, Sport 1
        // starts and stream 3 is requested.
        idle(500); assertEquals(id("Info 24"), p.playingId)
        idle(500); assertEquals(id("Sport 1"), p.playingId); streamed(3)
        assertTrue(clock.isShown && p.isShown)
        key(a, KEYCODE_BACK); key(a, KEYCODE_BACK)
        assertFalse(clock.isShown)
    }

    @Test fun withoutACameraTheTvExplainsAndOffersToAddOne() {
        loadM3u()
        // Only a demo camera is left, its id starting with DemoCam.PREFIX, and the TV does not
        // count it as a camera.
        CameraStore.update(ctx) { it.clear(); it.add(Camera(id = DemoCam.PREFIX + "1", name = "Démo", brand = Brand.HIKVISION, host = "127.0.0.1")) }
        val a = open()
        assertTrue(a.shown().contains("Ajoutez d'abord une caméra"))
        assertEquals("Ajoutez d'abord une caméra", shadowOf(dialog()).title)
        // The positive button starts ScanActivity, and the TV screen finishes without requesting
        // any stream.
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals(ScanActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing && asked.none { it.startsWith("/live/") })
    }
}
