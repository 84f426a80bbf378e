package com.pelvitra.camview.events

/** Types d'événements. */
enum class EvKind { MOTION, PERSON, OFFLINE }
