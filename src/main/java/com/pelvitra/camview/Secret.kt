package com.pelvitra.camview

/** Chiffrement des secrets gardés sur l'appareil. */
object Secret {
    fun enc(s: String): String = TODO()
    /** Déchiffre ; un texte en clair passe tel quel. */
    fun dec(s: String): String = TODO()
}
