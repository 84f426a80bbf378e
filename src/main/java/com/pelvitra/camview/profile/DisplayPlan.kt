package com.pelvitra.camview.profile

import android.app.ActivityManager
import android.content.Context
import com.pelvitra.camview.cap.BoxCaps

/** Plan d'affichage : mémoire et capacité de décodage de la box. */
object DisplayPlan {
    class Capacity(val hw576: Int, val hw4k: Int, val swAvc: Int, val swHevc: Int, val source: String)

    /** Petite box : moins de 2 Go de mémoire (chaîne 4K jouée en version FHD). */
    fun smallBox(ctx: Context): Boolean = totalMb(ctx) < 2048

    /** Mémoire totale de la box, en Mo. */
    fun totalMb(ctx: Context): Long {
        val mi = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        return mi.totalMem shr 20
    }

    /**
     * Vidéos que les décodeurs tiennent ensemble, d'après MediaCodecList : matériel en 576p
     * (H.264) et en 4K (H.265), logiciel en 576p (H.264 / H.265).
     */
    fun capacity(ctx: Context): Capacity {
        val avc = BoxCaps.decoders("video/avc")
        val hevc = BoxCaps.decoders("video/hevc")
        fun sum(l: List<android.media.MediaCodecInfo>, mime: String, w: Int, h: Int) =
            l.sumOf { BoxCaps.streams(it, mime, w, h) }
        val (hwAvc, swA) = avc.partition(BoxCaps::isHw)
        val (hwHevc, swH) = hevc.partition(BoxCaps::isHw)
        val names = (avc + hevc).map { it.name }.distinct()
        return Capacity(sum(hwAvc, "video/avc", 720, 576), sum(hwHevc, "video/hevc", 3840, 2160),
            sum(swA, "video/avc", 720, 576), sum(swH, "video/hevc", 720, 576),
            if (names.isEmpty()) "MediaCodecList : aucun décodeur H.264/H.265"
            else "MediaCodecList : " + names.joinToString(", "))
    }
}
