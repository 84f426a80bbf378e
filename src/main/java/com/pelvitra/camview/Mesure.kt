package com.pelvitra.camview

/** Mode mesure : relevés périodiques. */
object Mesure {
    @Volatile var on = false
    val history: MutableList<String> = ArrayList()
    fun summary(live: Boolean): String = TODO()
}
