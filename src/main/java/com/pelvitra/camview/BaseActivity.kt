package com.pelvitra.camview

import android.app.Activity

/** Écran de base : langue, sens d'écriture et contrôle de la licence. */
open class BaseActivity : Activity() {
    /** Vrai pour un écran accessible sans licence (l'écran de licence lui-même). */
    open val licenseFree = false
}
