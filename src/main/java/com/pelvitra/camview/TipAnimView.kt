/*
 * Plays a looping tutorial animation: a TV with a 16:9 screen, and a remote beneath it whose keys
 * light up in step with the scene. onDraw works out a time t, draws the bezel, clips to the screen
 * and calls drawScreen. drawScreen paints the frame for the current kind and returns the name of
 * the key to light, and drawRemote then highlights that key. Scenes are built from lazily decoded
 * PNG bitmaps drawn by img with a cover crop, and cells supplies sub-rectangles of the mosaic
 * image that cam and focusRing reuse. The Paint p and RectF r are shared and changed by every
 * helper, so each helper sets colour and style first and resets any style, alignment or bold it
 * changed.
 */
package com.pelvitra.camview

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View

/**
 * Mini-animace tipů kreslené na Canvas v čase (0–CYCLE s),
 * s ilustracemi z drawable/tip_*.png.
 */
class TipAnimView(ctx: Context) : View(ctx) {

    /**
     * Picks which scripted scene drawScreen plays; each branch maps t to a frame and to a lit
     * remote key.
     */
    enum class Kind { OK_FULL, EDGES, VIEWS, ALERT, TV_CH, HOME }

    /**
     * Resetting t0 makes the new scene start again at t = 0, and invalidate redraws it at once.
     */
    var kind: Kind = Kind.OK_FULL
        set(v) { field = v; t0 = SystemClock.elapsedRealtime(); invalidate() }

    private var t0 = SystemClock.elapsedRealtime()
    /**
     * onDraw uses this value directly as t and stops scheduling redraws, which freezes one frame.
     * Example: fixedTime = 2.3 under OK_FULL shows the mosaic with the focus ring and OK lit.
     */
    var fixedTime: Float = -1f          // >=0 → vykresli daný snímek, bez animace

    /**
     * Shared by all helpers, so anything left set on it, such as style, alignment or shader,
     * carries into the next draw call.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()
    private val d = resources.displayMetrics.density
    private fun dp(v: Float) = v * d
    private val RED = SideNav.RED
    /**
     * Cycle length in seconds; onDraw wraps the elapsed time modulo this value.
     */
    private val CYCLE = 7f

    // ilustrace z PNG, načtené až při prvním použití
    private val bMosaic by lazy { load(R.drawable.tip_mosaic) }
    /**
     * Each of these may be null if decoding fails, and img then draws a flat placeholder.
     */
    private val bMatch  by lazy { load(R.drawable.tip_match) }
    private val bAlert  by lazy { load(R.drawable.tip_alert) }
    private val bCam    by lazy { load(R.drawable.tip_camfull) }
    private val bClip   by lazy { load(R.drawable.tip_clip) }

    // souřadnice buněk mozaiky (zlomky šířky/výšky obrázku: [l, t, r, b])
    private val cells = arrayOf(
        floatArrayOf(0.669f, 0.105f, 0.972f, 0.375f),
        floatArrayOf(0.669f, 0.400f, 0.972f, 0.670f),
        floatArrayOf(0.020f, 0.700f, 0.330f, 0.965f),
        floatArrayOf(0.345f, 0.700f, 0.655f, 0.965f),
        floatArrayOf(0.669f, 0.700f, 0.972f, 0.965f)
    )

    override fun onDraw(c: Canvas) {
        // Puts t in [0, CYCLE). Example: 15.4 s since t0 gives 15.4 % 7 = 1.4.
        val t = if (fixedTime >= 0f) fixedTime else ((SystemClock.elapsedRealtime() - t0) / 1000f) % CYCLE
        val w = width.toFloat(); val h = height.toFloat()
        // Takes the smaller of 92% of the width and the width that a 16:9 screen 55% of the view
        // height would need. Example: w=400, h=600 gives min(368, 586.7) = 368, so ah = 207.
        val aw = minOf(w * 0.92f, h * 0.55f * 16f / 9f)   // obrazovka 16:9
        val ah = aw * 9f / 16f
        val ox = (w - aw) / 2f; val oy = dp(4f)

        // vnější rámeček televize
        p.style = Paint.Style.FILL; p.color = 0xFF050506.toInt()
        // Bezel extends 7dp beyond the screen on every side.
        r.set(ox - dp(7f), oy - dp(7f), ox + aw + dp(7f), oy + ah + dp(7f))
        c.drawRoundRect(r, dp(8f), dp(8f), p)
        // Stand: 80dp wide, placed just under the bezel.
        p.color = 0xFF1C1C21.toInt(); c.drawRect(w / 2 - dp(40f), oy + ah + dp(7f), w / 2 + dp(40f), oy + ah + dp(14f), p)

        val scr = RectF(ox, oy, ox + aw, oy + ah)
        // Clipping keeps cover-cropped images and sliding panels inside the screen; restore comes
        // before the remote is drawn.
        c.save(); c.clipRect(scr)
        p.color = 0xFF0B0B0E.toInt(); c.drawRect(scr, p)

        val pressed = drawScreen(c, scr, t)
        c.restore()

        // Remote is centred 30dp below the screen; its height is whatever space remains, capped at
        // 170dp.
        drawRemote(c, w / 2, oy + ah + dp(30f), minOf(h - (oy + ah + dp(30f)), dp(170f)), pressed)

        // Redraws about every 50 ms only while animating and shown, so frozen or hidden views stop
        // the loop.
        if (fixedTime < 0f && isShown) postInvalidateDelayed(50)
    }

    // ---- obrazovka; vrací stisknuté tlačítko pro ovladač ----
    private fun drawScreen(c: Canvas, s: RectF, t: Float): String {
        when (kind) {
            // Timeline: mosaic with RIGHT lit at 1–1.4 s; focus ring from 1.2 s; OK lit at 2.2–2.6
            // s; full camera fades in over 0.35 s until 5.4 s; BACK lit until 5.8 s; then mosaic
            // with ring.
            Kind.OK_FULL -> {
                when {
                    t < 2.6f -> {
                        drawMosaicScreen(c, s, t >= 1.2f)
                        return when { t in 1f..1.4f -> "right"; t in 2.2f..2.6f -> "ok"; else -> "" }
                    }
                    t < 5.4f -> {
                        drawMosaicScreen(c, s, true)
                        // Fade fraction, clamped inside img; t = 2.775 gives alpha 0.5.
                        img(c, s, bCam, null, (t - 2.6f) / 0.35f)
                        return ""
                    }
                    t < 5.8f -> { img(c, s, bCam); return "back" }
                    else -> { drawMosaicScreen(c, s, true); return "" }
                }
            }
            Kind.EDGES -> {
                img(c, s, bMosaic)
                when {
                    // Ranges share endpoints, so the first matching branch wins. Panel progress k
                    // rises 0→1 over 0.3 s; t = 1.15 gives 0.5.
                    t in 1f..1.4f -> { panel(c, s, true, minOf(1f, (t - 1f) / 0.3f)); return "left" }   // vysunout panel vlevo
                    t in 1.4f..3f -> { panel(c, s, true, 1f); return "" }                               // panel vlevo
                    // k drops to 0 by 3.3 s, and the panel has zero width until 3.6 s. Between 3.6
                    // and 4.4 s and after 6.4 s only the mosaic shows.
                    t in 3f..3.6f -> { panel(c, s, true, maxOf(0f, 1f - (t - 3f) / 0.3f)); return "right" } // zasunout, na druhý kraj
                    t in 4.4f..4.8f -> { panel(c, s, false, minOf(1f, (t - 4.4f) / 0.3f)); return "right" } // vysunout panel vpravo
                    t in 4.8f..6.4f -> { panel(c, s, false, 1f) }                                       // panel vpravo
                }
                return ""
            }
            Kind.VIEWS -> {
                // The stage number is also the grid size n; t = 3.5 gives stage 3, a 3×3 grid
                // labelled "9".
                val stage = if (t < 1.7f) 1 else if (t < 3.4f) 2 else if (t < 5.1f) 3 else 4
                grid(c, s, stage, -1, t)
                pill(c, s, if (stage == 1) "1" else if (stage == 2) "4" else if (stage == 3) "9" else "16")
                // DOWN lights in the first 0.35 s of each 1.7 s stage.
                return if ((t % 1.7f) < 0.35f) "down" else ""
            }
            Kind.ALERT -> {
                img(c, s, bMatch)
                // Alert fades in over 1.2–1.6 s, OK lights at 4.0–4.4 s, the camera fades in over
                // the alert, and BACK lights from 6.4 s.
                when {
                    t < 1.2f -> return ""
                    t < 4.0f -> { img(c, s, bAlert, null, (t - 1.2f) / 0.4f); return "" }
                    t < 4.4f -> { img(c, s, bAlert); return "ok" }
                    t < 6.4f -> { img(c, s, bAlert); img(c, s, bCam, null, (t - 4.4f) / 0.35f); return "" }
                    else -> { img(c, s, bCam); return "back" }
                }
            }
            Kind.TV_CH -> {
                // Channel changes at 2.4 s and 4.8 s; CH+ lights during the 0.4 s before each
                // change.
                val ch = if (t < 2.4f) 0 else if (t < 4.8f) 1 else 2
                // Main pane takes the left two thirds; the right third holds three stacked camera
                // tiles inset 1.5dp.
                val main = RectF(s.left, s.top, s.left + s.width() * 2 / 3f, s.bottom)
                channel(c, main, ch, t)
                for (i in 0..2) {
                    val y = s.top + i * s.height() / 3f
                    val cr = RectF(main.right + dp(1.5f), y + dp(1.5f),
                        s.right, y + s.height() / 3f - dp(1.5f))
                    cam(c, cr, i, t)
                }
                return if ((t in 2f..2.4f) || (t in 4.4f..4.8f)) "ch+" else ""
            }
            Kind.HOME -> {
                // Focus moves every 2 s from the top tile to the first camera tile and then to the
                // first card. DOWN lights in the last 0.4 s of the first two phases only.
                val sel = if (t < 2f) 0 else if (t < 4f) 1 else 2
                p.color = 0xFF0E0E10.toInt(); c.drawRect(s, p)
                // horní řada: 2 velké dlaždice
                val gh = s.height() * 0.42f
                // Each tile is half the width, inset 4dp on the left and 2dp before its half
                // boundary, and as tall as 42% of the screen.
                for (i in 0..1) {
                    val cr = RectF(s.left + dp(4f) + i * (s.width() / 2f), s.top + dp(4f),
                        s.left + (i + 1) * (s.width() / 2f) - dp(2f), s.top + gh)
                    if (i == 0) img(c, cr, bMatch) else cam(c, cr, 0, t)
                }
                // prostřední řada: 4 dlaždice kamer
                for (i in 0..3) {
                    val cr = RectF(s.left + dp(4f) + i * s.width() / 4f, s.top + gh + dp(8f),
                        s.left + (i + 1) * s.width() / 4f - dp(2f), s.top + gh + s.height() * 0.24f)
                    cam(c, cr, i + 2, t)
                }
                // spodní řada barevných karet
                val cols = intArrayOf(0xFF2E7D32.toInt(), 0xFFE53935.toInt(), 0xFF1E88E5.toInt(), 0xFFFFB300.toInt(), 0xFF8E24AA.toInt())
                // Cards are a quarter of the width each, running from 30% of the height below the
                // top row to 6dp above the bottom.
                for (i in 0..3) {
                    p.color = cols[i]
                    r.set(s.left + dp(4f) + i * s.width() / 4f, s.top + gh + s.height() * 0.3f,
                        s.left + (i + 1) * s.width() / 4f - dp(2f), s.bottom - dp(6f))
                    c.drawRoundRect(r, dp(4f), dp(4f), p)
                }
                // Repeats the geometry of the first tile in the selected row so the ring fits it
                // exactly.
                val selR = when (sel) {
                    0 -> RectF(s.left + dp(4f), s.top + dp(4f), s.left + s.width() / 2f - dp(2f), s.top + gh)
                    1 -> RectF(s.left + dp(4f), s.top + gh + dp(8f), s.left + s.width() / 4f - dp(2f), s.top + gh + s.height() * 0.24f)
                    else -> RectF(s.left + dp(4f), s.top + gh + s.height() * 0.3f, s.left + s.width() / 4f - dp(2f), s.bottom - dp(6f))
                }
                focusRing(c, selR)
                val phase = t % 2f
                return if (phase in 1.6f..2f && sel < 2) "down" else ""
            }
        }
    }

    private fun drawMosaicScreen(c: Canvas, s: RectF, foc: Boolean) {
        img(c, s, bMosaic)
        // Maps cells[0] onto the screen so the ring frames the first mosaic tile.
        if (foc) focusRing(c, part(s, cells[0]))
    }

    private fun grid(c: Canvas, s: RectF, n: Int, foc: Int, t: Float) {
        // Cell i sits in column i % n and row i / n; n = 3, i = 5 gives column 2, row 1.
        val cw = s.width() / n; val ch = s.height() / n
        for (i in 0 until n * n) {
            val x = s.left + (i % n) * cw; val y = s.top + (i / n) * ch
            cam(c, RectF(x + dp(1.5f), y + dp(1.5f), x + cw - dp(1.5f), y + ch - dp(1.5f)), i, t)
        }
        // A foc outside 0..n²−1, such as −1, draws no ring.
        if (foc in 0 until n * n) {
            val x = s.left + (foc % n) * cw; val y = s.top + (foc / n) * ch
            focusRing(c, RectF(x + dp(1.5f), y + dp(1.5f), x + cw - dp(1.5f), y + ch - dp(1.5f)))
        }
    }

    private fun zoomCell(c: Canvas, s: RectF, i: Int, k: Float, t: Float) {
        val cw = s.width() / 2; val ch = s.height() / 2
        val x = s.left + (i % 2) * cw; val y = s.top + (i / 2) * ch
        val big = RectF(x + (s.left - x) * k, y + (s.top - y) * k,
            x + cw + (s.right - x - cw) * k, y + ch + (s.bottom - y - ch) * k)
        grid(c, s, 2, -1, t)
        cam(c, big, i, t)
    }

    // ---- pomocníci ----
    private fun load(id: Int): android.graphics.Bitmap? =
        try { android.graphics.BitmapFactory.decodeResource(resources, id) } catch (_: Throwable) { null }

    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val src = android.graphics.Rect()
    // kreslí bitmapu (volitelně jen část frac [l,t,r,b] zdroje) do `b`, ořezáno (cover), s alfou 0..1
    private fun img(c: Canvas, b: RectF, bmp: android.graphics.Bitmap?, frac: FloatArray? = null, alpha: Float = 1f) {
        if (bmp == null) { p.color = 0xFF2A2C31.toInt(); c.drawRect(b, p); return }
        var x = 0f; var y = 0f
        var sw = bmp.width.toFloat(); var sh = bmp.height.toFloat()
        // Restricts the source to the fraction rectangle before fitting.
        if (frac != null) { x = frac[0] * sw; y = frac[1] * sh; sw = (frac[2] - frac[0]) * bmp.width; sh = (frac[3] - frac[1]) * bmp.height }
        val targetAr = b.width() / b.height(); val srcAr = sw / sh
        // Cover fit: trims the source symmetrically to the target's aspect ratio. Example: a
        // 1600×900 source into a square target gives nw = 900 and x = 350, so the source columns
        // are 350..1250.
        if (targetAr > srcAr) { val nh = sw / targetAr; y += (sh - nh) / 2; sh = nh } else { val nw = sh * targetAr; x += (sw - nw) / 2; sw = nw }
        src.set(x.toInt(), y.toInt(), (x + sw).toInt(), (y + sh).toInt())
        // Clamping turns negative or overshooting fade values into fully transparent or fully
        // opaque.
        bmpPaint.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        c.drawBitmap(bmp, src, b, bmpPaint)
    }
    private fun cam(c: Canvas, b: RectF, id: Int, t: Float) {
        // ((id % 6) + 6) % 6 keeps the index in 0..5 even for negative ids. 0 draws the full
        // camera image, and k in 1..5 draws mosaic cell cells[k−1]; id = 7 gives cells[0].
        if (((id % 6) + 6) % 6 == 0) img(c, b, bCam) else img(c, b, bMosaic, cells[(id % 6 + 6) % 6 - 1])
    }
    private fun part(s: RectF, fr: FloatArray) = RectF(
        s.left + fr[0] * s.width(), s.top + fr[1] * s.height(),
        s.left + fr[2] * s.width(), s.top + fr[3] * s.height())
    /**
     * Style goes back to FILL so later fills are not drawn as outlines.
     */
    private fun focusRing(c: Canvas, b: RectF) {
        p.style = Paint.Style.STROKE; p.strokeWidth = dp(2.5f); p.color = RED
        c.drawRoundRect(b, dp(3f), dp(3f), p); p.style = Paint.Style.FILL
    }

    /**
     * Width is 30% of the screen scaled by k and anchored to the chosen edge. Menu bars appear
     * only once k > 0.6, and the first bar is red.
     */
    private fun panel(c: Canvas, s: RectF, fromLeft: Boolean, k: Float) {
        val w = s.width() * 0.3f * k
        p.color = 0xEE1C1C21.toInt()
        val pr = if (fromLeft) RectF(s.left, s.top, s.left + w, s.bottom) else RectF(s.right - w, s.top, s.right, s.bottom)
        c.drawRect(pr, p)
        if (k > 0.6f) for (i in 0..4) {
            p.color = if (i == 0) RED else 0xFF5A5A62.toInt()
            // Bars are 8dp tall and repeat every 14dp.
            r.set(pr.left + dp(6f), pr.top + dp(10f) + i * dp(14f), pr.right - dp(8f), pr.top + dp(18f) + i * dp(14f))
            c.drawRoundRect(r, dp(3f), dp(3f), p)
        }
    }

    private fun pill(c: Canvas, s: RectF, txt: String) {
        p.color = 0xDD000000.toInt()
        // Fixed 38×20dp pill, 6dp in from the top-right corner of s.
        r.set(s.right - dp(44f), s.top + dp(6f), s.right - dp(6f), s.top + dp(26f))
        c.drawRoundRect(r, dp(10f), dp(10f), p)
        p.color = 0xFFFFFFFF.toInt(); p.textSize = dp(12f); p.isFakeBoldText = true; p.textAlign = Paint.Align.CENTER
        // The 4dp baseline offset roughly centres the text vertically; alignment and bold are
        // reset for later text.
        c.drawText(txt, r.centerX(), r.centerY() + dp(4f), p); p.textAlign = Paint.Align.LEFT; p.isFakeBoldText = false
    }

    private fun channel(c: Canvas, b: RectF, ch: Int, t: Float) {
        // kanál 2 ukazuje klip, ostatní náhledy událostí
        img(c, b, if (ch == 1) bClip else bMatch)
        // Label is 1-based, so ch = 1 reads "CH 2".
        pill(c, b, "CH ${ch + 1}")
    }

    private fun program(c: Canvas, s: RectF, t: Float) {
        p.shader = LinearGradient(s.left, s.top, s.right, s.bottom,
            0xFF243B6E.toInt(), 0xFF5B2A6E.toInt(), Shader.TileMode.CLAMP)
        c.drawRect(s, p); p.shader = null
        p.color = 0x55FFFFFF
        for (i in 0..2) c.drawCircle(
            s.left + s.width() * (0.2f + 0.3f * i + (kotlin.math.sin(t + i) * 0.05f)),
            s.top + s.height() * (0.5f + (kotlin.math.cos(t * 0.8f + i) * 0.15f)), s.height() * 0.12f, p)
    }

    private fun alertCard(c: Canvas, s: RectF, k: Float, t: Float) {
        val cw = s.width() * 0.42f
        val ax = s.right - cw - dp(8f) + (1 - k) * (cw + dp(10f))
        val ay = s.top + dp(8f)
        p.color = RED
        r.set(ax - dp(2.5f), ay - dp(2.5f), ax + cw + dp(2.5f), ay + cw * 9f / 16f + dp(2.5f))
        c.drawRoundRect(r, dp(4f), dp(4f), p)
        val inner = RectF(ax, ay, ax + cw, ay + cw * 9f / 16f)
        cam(c, inner, 0, t)
    }

    private fun drawRemote(c: Canvas, cx: Float, top: Float, h: Float, lit: String) {
        // Body is half as wide as it is tall; a radius of bw/2 fully rounds both ends.
        val bw = h * 0.5f; val left = cx - bw / 2
        p.color = 0xFF1A1A1E.toInt(); r.set(left, top, left + bw, top + h)
        c.drawRoundRect(r, bw / 2, bw / 2, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = dp(1f); p.color = 0xFF3A3A42.toInt()
        c.drawRoundRect(r, bw / 2, bw / 2, p); p.style = Paint.Style.FILL

        // D-pad + OK
        val dy = top + h * 0.36f; val dr = bw * 0.36f
        p.color = 0xFF2C2C33.toInt(); c.drawCircle(cx, dy, dr, p)
        // Draws a triangle pointing along (x, y). The tip is ln beyond the centre point, and the
        // base corners are offset perpendicular to it. It is red when lit equals key.
        fun arrow(x: Float, y: Float, key: String) {
            p.color = if (lit == key) RED else 0xFF8E8E96.toInt()
            // Each arrow sits at 68% of the D-pad radius from its centre.
            val ax = cx + x * dr * 0.68f; val ay = dy + y * dr * 0.68f
            val ln = dr * 0.16f
            val lx = x * ln; val ly = y * ln
            val path = Path()
            path.moveTo(ax + lx, ay + ly)
            path.lineTo(ax - ly - lx * 0.6f, ay - lx - ly * 0.6f)
            path.lineTo(ax + ly - lx * 0.6f, ay + lx - ly * 0.6f)
            path.close(); c.drawPath(path, p)
        }
        arrow(0f, -1f, "up"); arrow(0f, 1f, "down"); arrow(-1f, 0f, "left"); arrow(1f, 0f, "right")
        p.color = if (lit == "ok") RED else 0xFF4A4A54.toInt()
        c.drawCircle(cx, dy, dr * 0.38f, p)
        p.color = 0xFFFFFFFF.toInt(); p.textSize = dr * 0.3f; p.isFakeBoldText = true; p.textAlign = Paint.Align.CENTER
        c.drawText("OK", cx, dy + dr * 0.11f, p)

        val by = top + h * 0.68f
        // ↩ zpět
        p.color = if (lit == "back") RED else 0xFF2C2C33.toInt()
        c.drawCircle(cx - bw * 0.22f, by, bw * 0.14f, p)
        p.color = 0xFFFFFFFF.toInt(); p.textSize = bw * 0.16f
        c.drawText("↩", cx - bw * 0.22f, by + bw * 0.06f, p)
        // CH±
        p.color = if (lit == "ch+" || lit == "ch-") RED else 0xFF2C2C33.toInt()
        r.set(cx + bw * 0.1f, by - bw * 0.2f, cx + bw * 0.34f, by + bw * 0.2f)
        c.drawRoundRect(r, bw * 0.12f, bw * 0.12f, p)
        p.color = 0xFFFFFFFF.toInt(); p.textSize = bw * 0.11f
        c.drawText("CH", r.centerX(), r.centerY() + bw * 0.04f, p)
        // Restores the text defaults that the other helpers assume.
        p.textAlign = Paint.Align.LEFT; p.isFakeBoldText = false
    }
}
