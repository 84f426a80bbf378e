package com.pelvitra.camview.events

import com.pelvitra.camview.Camera

/** Suivi des caméras et images instantanées. */
class EventEngine(private val cams: List<Camera>, private val cb: (Camera, EvKind, Long) -> Unit) {
    fun snapshot(cam: Camera): ByteArray? = TODO()
}
