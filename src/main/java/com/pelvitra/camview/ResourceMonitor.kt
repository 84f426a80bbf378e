package com.pelvitra.camview

import java.util.concurrent.atomic.AtomicInteger

/** Compteurs des ressources de décodage en cours. */
object ResourceMonitor {
    /** Décodeurs vidéo ouverts en ce moment. */
    val decoders = AtomicInteger()
}
