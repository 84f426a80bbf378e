package com.pelvitra.camview

import android.app.Activity
import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import com.pelvitra.camview.web.MiniHttp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvCamColumnTest {
    private fun ram(a: Activity, mb: Long) = shadowOf(a.getSystemService(ActivityManager::class.java))
        .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = mb shl 20 })

    @Test fun columnShowsTheCamerasSnapshots() {
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
                .compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        val asked = Collections.synchronizedList(ArrayList<String>())
        // La caméra : l'image sur le chemin de sa marque, avec ses identifiants.
        val http = MiniHttp { r ->
            asked += r.path + "?" + r.query.entries.joinToString("&") + " " + (r.header("authorization") != null)
            if (r.path == "/ISAPI/Streaming/channels/201/picture" || r.path == "/cgi-bin/snapshot.cgi")
                MiniHttp.Response(200, "image/jpeg", jpeg) else MiniHttp.Response(404, "text/plain", "non")
        }
        val port = http.start()
        try {
            val a = Robolectric.buildActivity(Activity::class.java).setup().get()
            CameraStore.update(a) {
                it += Camera(name = "Hik", brand = Brand.HIKVISION, host = "127.0.0.1", channel = 2, httpPort = port, username = "admin", password = "x")
                it += Camera(name = "Dahua", brand = Brand.DAHUA, host = "127.0.0.1", httpPort = port)
                it += Camera(name = "Autre", brand = Brand.CUSTOM, host = "", customUrl = "rtsp://127.0.0.1/live")
            }
            ram(a, 4096)
            val col = TvCamColumn(a)
            col.start()
            fun img(i: Int) = ((col.view.getChildAt(i) as FrameLayout).getChildAt(0) as ImageView).drawable
            for (i in 0 until 200) { shadowOf(Looper.getMainLooper()).idle(); if (img(0) != null && img(1) != null) break; Thread.sleep(25) }
            assertEquals(listOf("Hik", "Dahua", "Autre"), col.shownNames)
            assertTrue(img(0) != null && img(1) != null && img(2) == null)
            assertEquals(setOf("/ISAPI/Streaming/channels/201/picture? true", "/cgi-bin/snapshot.cgi?channel=1 false"), asked.toSet())
            col.release()
            // Petite box (moins de 2 Go) : deux vignettes.
            ram(a, 1536)
            TvCamColumn(a).apply { refresh(); assertEquals(2, shownNames.size); release() }
        } finally { http.stop() }
    }
}
