package com.pelvitra.camview.events

import java.util.concurrent.ConcurrentHashMap

/** État en ligne / latence de chaque caméra. */
object HealthStore {
    class State(val online: Boolean, val latencyMs: Long, val at: Long = System.currentTimeMillis())
    val states = ConcurrentHashMap<String, State>()
}
