package com.pelvitra.camview.tv

/** Vrai si l'horodatage date de plus de 60 s par rapport à l'instant de référence. */
internal class RecentErrorCheck(private val now: Long) : (Long) -> Boolean {
    /**
     * Example: now 100000, time 30000 gives 70000 > 60000, so true; exactly 60000 gives false.
     */
    override fun invoke(time: Long) = now - time > 60000L
}
