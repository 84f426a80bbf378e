package com.pelvitra.camview.tv

/** Un programme dans la grille. */
class Programme(val title: String, val start: Long, val end: Long, val desc: String = "")
