package com.pelvitra.camview.events

/** Un regroupement d'événements d'une caméra. */
class EventEntry(val camId: String, val camName: String, val time: Long, val last: Long, val count: Int, val kindNow: EvKind)
