package com.pelvitra.camview

import android.graphics.Bitmap
import android.widget.ImageView

/** Images : QR codes et logos chargés en fond. */
object Img {
    fun qr(text: String, px: Int): Bitmap = TODO("Img.qr")
    fun url(v: ImageView, url: String, px: Int) { TODO("Img.url") }
}
