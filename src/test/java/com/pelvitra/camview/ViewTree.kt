package com.pelvitra.camview

import android.view.View
import android.view.ViewGroup

/** La vue et toutes ses descendantes (pour chercher textes et boutons à l'écran). */
internal fun View.tree(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)
