package com.pelvitra.camview

/** Mode mesure : relevés périodiques. */
object Mesure {
    @Volatile var on = false
    val history: MutableList<String> = ArrayList()

    /**
     * Relevé du moment : décodeurs ouverts, mémoire de l'appli, fils. [live] = la ligne
     * "Maintenant" ; sinon la ligne est horodatée pour l'historique.
     */
    fun summary(live: Boolean): String {
        val rt = Runtime.getRuntime()
        val s = "décodeurs ${ResourceMonitor.decoders.get()} · mémoire ${(rt.totalMemory() - rt.freeMemory()) shr 20}" +
            "/${rt.maxMemory() shr 20} Mo · fils ${Thread.activeCount()}"
        return if (live) s else java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.FRANCE)
            .format(java.util.Date()) + " " + s
    }
}
