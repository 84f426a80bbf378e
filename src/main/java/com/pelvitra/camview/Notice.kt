package com.pelvitra.camview

import android.app.Activity

/** Bandeau d'information en haut de l'écran, avec ses actions. */
object Notice {
    class Action(val label: String, val primary: Boolean = false, val run: () -> Unit = {})

    /** Le bandeau montré, ou null s'il n'a pas pu s'afficher. */
    fun show(a: Activity, icon: String, title: String, text: String, actions: List<Action>): Any? = TODO("Notice.show")
}
