package com.pelvitra.camview.profile

import android.content.Context

/** Plan d'affichage : mémoire et capacité de décodage de la box. */
object DisplayPlan {
    class Capacity(val hw576: Int, val hw4k: Int, val swAvc: Int, val swHevc: Int, val source: String)
    fun smallBox(ctx: Context): Boolean = TODO()
    fun totalMb(ctx: Context): Long = TODO()
    fun capacity(ctx: Context): Capacity = TODO()
}
