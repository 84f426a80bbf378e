package com.pelvitra.camview.tv

import android.content.Context
import android.media.AudioFormat
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.pelvitra.camview.L

/**
 * Ce que la box sait jouer, interrogé sur l'appareil lui-même : chaque capacité
 * est listée en clair.
 */
object MediaCaps {

    /** Une capacité : libellé, état et détail. */
    class Line(val label: String, val ok: Boolean, val detail: String)

    /** Moteur de lecture affiché dans le diagnostic. */
    fun getEngine(): String = "Media3 1.4.1"

    /** Liste lisible, traduite via L.t(). */
    fun text(ctx: android.content.Context): List<String> =
        listOf(
            L.t("Moteur de lecture") + " : " + getEngine(),
            L.t("Identification du lecteur") + " : " + TvStore.uaLabel(TvStore.uaMode(ctx)),
        ) + lines(ctx).map { (if (it.ok) "✓ " else "✗ ") + it.label + " : " + it.detail }

    /**
     * Returns one Line per codec, video first and then audio, in the order of the lists below.
     */
    fun lines(ctx: Context): List<Line> {
        val out = mutableListOf<Line>()

        // ── Vidéo ──────────────────────────────────────────────────────────
        for ((name, mime) in listOf(
            "H.264" to MimeTypes.VIDEO_H264,
            "H.265 / HEVC" to MimeTypes.VIDEO_H265,
            "MPEG-2" to MimeTypes.VIDEO_MPEG2,
            "VP9" to MimeTypes.VIDEO_VP9,
            "AV1" to MimeTypes.VIDEO_AV1,
        )) {
            // A failed codec query counts the same as having no decoder.
            val decoders = runCatching { MediaCodecUtil.getDecoderInfos(mime, false, false) }
                .getOrDefault(emptyList())
            // Takes the first decoder in the returned order that is hardware accelerated and not
            // software-only. Its name is shown.
            val hw = decoders.firstOrNull { it.hardwareAccelerated && !it.softwareOnly }
            out += when {
                hw != null -> Line(name, true, L.t("matériel") + " (${hw.name})")
                // The AV1 and HEVC exception compares against the display labels, so renaming
                // those labels changes the result.
                decoders.isNotEmpty() ->
                    // décodeur logiciel seulement : compté comme non pris en charge
                    // pour l'AV1 et le HEVC
                    Line(
                        name,
                        name != "AV1" && name != "H.265 / HEVC",
                        L.t("logiciel seulement") + " (${decoders[0].name})",
                    )
                else -> Line(name, false, L.t("non pris en charge par cette box"))
            }
        }

        // ── Son ────────────────────────────────────────────────────────────
        val audioCaps = runCatching { AudioCapabilities.getCapabilities(ctx) }.getOrNull()
        for ((name, mime) in listOf(
            "AAC" to MimeTypes.AUDIO_AAC,
            "MP3" to MimeTypes.AUDIO_MPEG,
            "MP2" to MimeTypes.AUDIO_MPEG_L2,
            "AC3 (Dolby Digital)" to MimeTypes.AUDIO_AC3,
            "E-AC3 (Dolby Digital+)" to MimeTypes.AUDIO_E_AC3,
        )) {
            val decoders = runCatching { MediaCodecUtil.getDecoderInfos(mime, false, false) }
                .getOrDefault(emptyList())
            // Passthrough is only checked for AC3 and E-AC3. If the audio capabilities could not
            // be read, it is false.
            val passthrough = when (mime) {
                // le son est renvoyé brut vers la TV, qui le décode
                MimeTypes.AUDIO_AC3 -> audioCaps?.supportsEncoding(AudioFormat.ENCODING_AC3) == true
                MimeTypes.AUDIO_E_AC3 -> audioCaps?.supportsEncoding(AudioFormat.ENCODING_E_AC3) == true
                else -> false
            }
            out += when {
                // Passthrough is checked first, so AC3 or E-AC3 shows as sent over HDMI even when
                // the box also has a decoder.
                passthrough -> Line(name, true, L.t("transmis à la TV par HDMI (passthrough)"))
                decoders.isNotEmpty() -> Line(name, true, L.t("décodé par la box") + " (${decoders[0].name})")
                // MP2 : décodé par GraviCam quand la box n'a pas de décodeur
                mime == MimeTypes.AUDIO_MPEG_L2 ->
                    Line(name, true, L.t("décodé par GraviCam (la box n'a pas de décodeur MP2)"))
                else -> Line(name, false, L.t("non pris en charge (son absent sur ces chaînes)"))
            }
        }
        return out
    }
}
