package com.pelvitra.camview

/** Écran qui sait ouvrir le menu principal (touche longue). */
interface HasMainMenu {
    fun openMainMenu()
}
