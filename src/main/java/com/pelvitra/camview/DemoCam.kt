package com.pelvitra.camview

/**
 * Caméras de démonstration : on les reconnaît à leur identifiant, qui commence par [PREFIX]
 * (`demo-…`). Elles ne comptent pas comme de vraies caméras (TvGate, colonne des caméras).
 */
object DemoCam {
    const val PREFIX = "demo-"
    fun isDemo(c: Camera): Boolean = c.id.startsWith(PREFIX)
}
