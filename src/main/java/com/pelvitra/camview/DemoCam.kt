package com.pelvitra.camview

/** Caméras de démonstration. */
object DemoCam {
    fun isDemo(c: Camera): Boolean = TODO()
}
