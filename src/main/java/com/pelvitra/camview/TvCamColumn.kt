/*
 * Builds a column of three camera tiles once, then on each refresh chooses which cameras to show,
 * updates names and frames on the main thread, and fetches each snapshot on one background thread.
 * start posts a self-rescheduling runnable on the main looper every 5000 ms, stop removes it, and
 * release also shuts the executor down. Each tile remembers its camId, so an image that arrives
 * late is dropped if the tile now shows another camera or the column has stopped.
 */
package com.pelvitra.camview

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvitra.camview.events.EventEngine
import com.pelvitra.camview.events.EventLog
import com.pelvitra.camview.profile.DisplayPlan
import java.util.concurrent.Executors

/**
 * Colonne de caméras affichée à droite de la grille TV (jusqu'à 3 vignettes).
 *
 * Ordre des caméras : la caméra en alerte (événement de moins de 20 s),
 * puis celles des événements récents, puis le reste des caméras actives.
 *
 * Images : la vignette est posée tout de suite, puis l'image arrive en
 * tâche de fond quand elle arrive ; rafraîchissement toutes les 5 s.
 */
class TvCamColumn(private val activity: Activity) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built with no cameras and a no-op callback; here it is used only for snapshot.
     */
    private val engine = EventEngine(emptyList(), { _, _, _ -> })
    /**
     * A single thread, so snapshots are fetched one at a time in submission order.
     */
    private val pool = Executors.newSingleThreadExecutor()

    private class Tile(
        val box: FrameLayout,
        val img: ImageView,
        val name: TextView,
        val badge: TextView,
        var camId: String = ""
    )

    private val tiles = ArrayList<Tile>()
    private var running = false

    val view: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        isFocusable = false
        isFocusableInTouchMode = false
    }

    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    init {
        // Width is 17% of the screen and height keeps 16:9; for example, 1920 px gives tiles of
        // 326 by 183 px.
        val w = (activity.resources.displayMetrics.widthPixels * 0.17f).toInt()
        // Three tiles are always built; count() only limits how many pick fills, and the rest are
        // hidden.
        for (i in 0 until 3) {
            val box = FrameLayout(activity)
            val img = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(0xFF1B1C20.toInt())
            }
            box.addView(img, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            val nm = TextView(activity).apply {
                setTextColor(Color.WHITE); textSize = 13f
                setShadowLayer(4f, 0f, 1f, Color.BLACK)
                setPadding(dp(6), 0, dp(6), dp(4))
            }
            box.addView(nm, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.START))
            val badge = TextView(activity).apply {
                text = "\u25CF " + L.t("Mouvement"); setTextColor(Color.WHITE); textSize = 11f
                setPadding(dp(6), dp(2), dp(6), dp(2))
                background = GradientDrawable().apply { setColor(SideNav.RED); cornerRadius = dp(4).toFloat() }
                visibility = View.GONE
            }
            box.addView(badge, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END).apply { setMargins(0, dp(4), dp(4), 0) })
            box.clipToOutline = true
            view.addView(box, LinearLayout.LayoutParams(w, w * 9 / 16).apply { bottomMargin = dp(8) })
            tiles.add(Tile(box, img, nm, badge))
        }
    }

    /** Noms des caméras des vignettes actuellement visibles. */
    val shownNames: List<String>
        get() = tiles.filter { it.box.visibility == View.VISIBLE }.map { it.name.text.toString() }

    /** 2 vignettes sur un petit écran (place disponible), 3 sinon. */
    fun count(): Int = if (DisplayPlan.smallBox(activity)) 2 else 3

    /**
     * Alert tiles get a 3 dp red stroke and the badge; the others get a 1 dp translucent white
     * stroke with the badge hidden.
     */
    private fun frame(t: Tile, alert: Boolean) {
        t.box.background = null
        t.box.foreground = GradientDrawable().apply {
            setStroke(dp(if (alert) 3 else 1), if (alert) SideNav.RED else 0x88FFFFFF.toInt())
            cornerRadius = dp(8).toFloat()
        }
        t.badge.visibility = if (alert) View.VISIBLE else View.GONE
    }

    private fun pick(): Pair<List<Camera>, String?> {
        val cams = CameraStore.load(activity).filter { !DemoCam.isDemo(it) && it.enabled }
        val evs = EventLog.all(activity)
        val now = System.currentTimeMillis()
        // Takes the first logged event younger than 20000 ms, so the result depends on the log's
        // order. If that camera is disabled, it is dropped below and no tile is marked.
        val alertId = evs.firstOrNull { now - it.time < 20000 }?.camId
        val ids = listOfNotNull(alertId) + evs.map { it.camId } + cams.map { it.id }
        // For example, alert B, events [B, A, B] and cameras [A, C, B] give ids B, B, A, B, A, C,
        // B, which become B, A, C; distinct keeps the first position of each id.
        val ordered = ids.distinct().mapNotNull { id -> cams.firstOrNull { it.id == id } }
        return (ordered.take(count()) to alertId)
    }

    fun refresh() {
        val (cams, alertId) = pick()
        val alertCam = cams.firstOrNull { it.id == alertId }
        alertName = alertCam?.name
        tiles.forEachIndexed { i, t ->
            val cam = cams.getOrNull(i)
            // Tiles past the chosen list are hidden, for example the third tile when count() is 2.
            if (cam == null) { t.box.visibility = View.GONE; return@forEachIndexed }
            t.box.visibility = View.VISIBLE
            // The image is cleared only on a camera change, so the same camera keeps its last
            // frame until a new one arrives.
            if (t.camId != cam.id) { t.camId = cam.id; t.img.setImageDrawable(null) }
            t.name.text = cam.name
            frame(t, cam.id == alertId)
            // L'image arrive en tâche de fond : la vue, elle, est déjà là.
            pool.execute {
                // Any exception or null result skips this tile for this cycle, leaving its current
                // image.
                val bytes = try { engine.snapshot(cam) } catch (_: Throwable) { null } ?: return@execute
                val bmp = try {
                    // inSampleSize 2 halves width and height, so the bitmap holds a quarter of the
                    // pixels.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                        BitmapFactory.Options().apply { inSampleSize = 2 })
                } catch (_: Throwable) { null } ?: return@execute
                // Checked on the main thread at delivery, after stop or a camera change the bitmap
                // is discarded.
                main.post { if (running && t.camId == cam.id) t.img.setImageBitmap(bmp) }
            }
        }
    }

    /**
     * Runs refresh, and therefore the store and log loads, on the main thread; it reschedules
     * itself only while running.
     */
    private val tick = object : Runnable { override fun run() { if (!running) return; refresh(); main.postDelayed(this, 5000) } }

    /**
     * The guard prevents a second tick chain; pick runs again here only to count cameras for the
     * log.
     */
    fun start() { if (running) return; running = true; main.post(tick)
        Diag.log("TV : colonne de caméras à droite (${pick().first.size} caméra(s), images toutes les 5 s)") }
    fun stop() { running = false; main.removeCallbacks(tick) }
    /**
     * shutdownNow drops queued fetches and interrupts the one running.
     */
    fun release() { stop(); pool.shutdownNow() }

    /** Nom de la caméra en alerte affichée, ou null s'il n'y en a pas. */
    var alertName: String? = null
        /**
         * Written only by refresh; it is null when there is no alert or the alert camera is not
         * shown.
         */
        private set
}
