package com.pelvitra.camview

import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.pelvitra.camview.tv.TvStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** L'écran TV comme un usager s'en sert : lecture, touches, menus, guide, sélecteur. */
@RunWith(RobolectricTestRunner::class)
class TvScreenTest : TvScreenFixture() {

    @Test fun opensOnTheLastChannelAndPlaysIt() {
        loadM3u()
        TvStore.setLastChannel(ctx, id("Sport 2"))
        val a = open()
        val cover = a.window.decorView.tree().filterIsInstance<ProgressBar>().single().parent as FrameLayout
        assertEquals(View.VISIBLE, cover.visibility)
        waitFor("la chaîne s'affiche") { cover.visibility == View.GONE }
        assertEquals("/live/4.ts", asked.last())
        assertEquals(id("Sport 2"), a.panel().playingId)
    }
}
