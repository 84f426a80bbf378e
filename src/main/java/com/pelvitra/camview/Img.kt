package com.pelvitra.camview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.pelvitra.camview.events.Http
import com.pelvitra.camview.tv.TvUa
import java.util.concurrent.Executors

/** Images : QR codes et logos chargés en fond. */
object Img {
    /** QR code noir sur blanc de [px]×[px], marge d'un module. */
    fun qr(text: String, px: Int): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, px, px, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(m.width * m.height) { i ->
            if (m.get(i % m.width, i / m.width)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
        return Bitmap.createBitmap(pixels, m.width, m.height, Bitmap.Config.ARGB_8888)
    }

    // Logos déjà chargés (par adresse) ; les adresses en échec ne sont pas redemandées.
    private val cache = LruCache<String, Bitmap>(200)
    private val failed = HashSet<String>()
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /** Logo de [url] dans [v], réduit vers [px] ; une adresse vide vide la vue. */
    fun url(v: ImageView, url: String, px: Int) {
        v.tag = url
        v.setImageDrawable(null)
        if (url.isEmpty()) return
        cache.get(url)?.let { v.setImageBitmap(it); return }
        if (synchronized(failed) { url in failed }) return
        pool.execute {
            val bmp = runCatching { load(url, px) }.getOrNull()
            if (bmp != null) cache.put(url, bmp) else synchronized(failed) { failed.add(url) }
            // La vue a pu être recyclée pour une autre chaîne entre-temps.
            main.post { if (v.tag == url && bmp != null) v.setImageBitmap(bmp) }
        }
    }

    private fun load(url: String, px: Int): Bitmap? {
        val bytes = Http.get(url, "", "", 8 * 1024 * 1024, TvUa.value)
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        // Sous-échantillonnage par puissances de 2 tant que l'image reste au moins à px.
        var s = 1
        while (px > 0 && o.outWidth / (s * 2) >= px && o.outHeight / (s * 2) >= px) s *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = s })
    }
}
