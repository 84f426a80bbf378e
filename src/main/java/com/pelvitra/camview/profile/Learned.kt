package com.pelvitra.camview.profile

/**
 * Fiche apprise de la box pendant la lecture (en mémoire, comme l'état des caméras) : la
 * sortie voulue en SDR quand l'image HDR n'a pas été rendue.
 */
object Learned {
    /** null tant que rien n'a été appris. */
    @Volatile var sdr: Boolean? = null
    @Volatile var at = 0L

    fun label(): String = sdr?.let {
        (if (it) "sortie SDR voulue" else "HDR accepté") + " · le " +
            java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.FRANCE).format(java.util.Date(at))
    } ?: "pas encore apprise"

    fun sdrWanted(): Boolean = sdr == true
}
