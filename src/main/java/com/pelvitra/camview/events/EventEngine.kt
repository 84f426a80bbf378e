package com.pelvitra.camview.events

import com.pelvitra.camview.Brand
import com.pelvitra.camview.Camera

/** Suivi des caméras et images instantanées. */
class EventEngine(private val cams: List<Camera>, private val cb: (Camera, EvKind, Long) -> Unit) {
    /**
     * Image instantanée (JPEG) demandée à la caméra sur son port HTTP, avec ses identifiants ;
     * le chemin dépend de la marque. null pour une caméra sans adresse ni chemin connu (URL
     * personnalisée) ou quand la réponse n'est pas un JPEG.
     */
    fun snapshot(cam: Camera): ByteArray? {
        if (cam.host.isBlank()) return null
        val path = when (cam.brand) {
            Brand.HIKVISION -> "/ISAPI/Streaming/channels/${cam.channel}01/picture"
            Brand.DAHUA -> "/cgi-bin/snapshot.cgi?channel=${cam.channel}"
            else -> return null
        }
        val b = Http.get("http://${cam.host}:${cam.httpPort}$path", cam.username, cam.password, 4 shl 20, "GraviCam")
        // Un JPEG commence par FF D8 ; une page d'erreur n'est pas une image.
        return b.takeIf { it.size > 2 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() }
    }
}
