package com.pelvitra.camview.web

/** Erreur HTTP renvoyée au navigateur. */
class WebError(val code: Int, message: String) : Exception(message)
