package com.pelvitra.camview.cap

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import org.json.JSONObject

/** Capacités de décodage de la box. */
object BoxCaps {
    class Codec(val name: String, val maxW: Int, val maxH: Int, val pxRate: Long)
    class Info(val soc: String, val ramMb: Long, val freeMb: Long, val lowRam: Boolean, val h264: Codec?, val h265: Codec?, val instances: Int)
    class Measured(val sub: Int, val subCapped: Boolean, val main: Int, val mainLabel: String, val at: Long, val subStop: String, val mainStop: String)

    /** Décodeurs (pas les encodeurs) de ce type MIME, dans l'ordre de MediaCodecList. */
    internal fun decoders(mime: String): List<MediaCodecInfo> =
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filter { i ->
            !i.isEncoder && i.supportedTypes.any { it.equals(mime, true) }
        }

    /** Matériel : dit par Android 10 et plus ; avant, les décodeurs logiciels d'Android se nomment OMX.google / c2.android. */
    internal fun isHw(i: MediaCodecInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) i.isHardwareAccelerated
        else !i.name.startsWith("OMX.google.", true) && !i.name.startsWith("c2.android.", true)

    /**
     * Vidéos w×h à 25 images/s que le décodeur tient ensemble : le plus petit du nombre
     * d'instances annoncé et de sa cadence à cette taille ; 0 si la taille n'est pas prise.
     */
    internal fun streams(i: MediaCodecInfo, mime: String, w: Int, h: Int): Int = runCatching {
        val c = i.getCapabilitiesForType(mime)
        minOf(c.maxSupportedInstances, (c.videoCapabilities.getSupportedFrameRatesFor(w, h).upper / 25).toInt())
    }.getOrDefault(0)

    private fun codec(i: MediaCodecInfo?, mime: String): Codec? = i?.let {
        runCatching {
            val v = it.getCapabilitiesForType(mime).videoCapabilities
            val w = v.supportedWidths.upper
            val h = v.getSupportedHeightsFor(w).upper
            Codec(it.name, w, h, (v.getSupportedFrameRatesFor(w, h).upper * w * h).toLong())
        }.getOrNull()
    }

    fun info(ctx: Context): Info {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != Build.UNKNOWN)
            "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else Build.HARDWARE
        // Le décodeur matériel d'abord : c'est lui qui lit les caméras.
        fun best(mime: String) = decoders(mime).let { d -> d.firstOrNull(::isHw) ?: d.firstOrNull() }
        val avc = best("video/avc")
        return Info(soc, mi.totalMem shr 20, mi.availMem shr 20, mi.lowMemory || am.isLowRamDevice,
            codec(avc, "video/avc"), codec(best("video/hevc"), "video/hevc"),
            avc?.let { runCatching { it.getCapabilitiesForType("video/avc").maxSupportedInstances }.getOrNull() } ?: 0)
    }

    /**
     * Le test réel gardé (préférences "boxcaps", clé "measured"), null s'il n'a pas été fait.
     */
    fun measured(ctx: Context): Measured? =
        ctx.getSharedPreferences("boxcaps", Context.MODE_PRIVATE).getString("measured", null)?.let {
            runCatching {
                val o = JSONObject(it)
                Measured(o.getInt("sub"), o.optBoolean("subCapped"), o.getInt("main"), o.optString("mainLabel"),
                    o.getLong("at"), o.optString("subStop"), o.optString("mainStop"))
            }.getOrNull()
        }

    /** Limite de vues du plan d'affichage (préférences "displayplan", clé "maxView") ; 0 = toutes. */
    fun maxView(ctx: Context): Int =
        ctx.getSharedPreferences("displayplan", Context.MODE_PRIVATE).getInt("maxView", 0)
}
