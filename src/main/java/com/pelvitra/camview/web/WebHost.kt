package com.pelvitra.camview.web

import android.content.Context

/** Serveur HTTP de l'appli : sert un WebBackend (pages, routes, PIN). */
object WebHost {
    @Volatile var running = false
    @Volatile var port = 8080
    @Volatile var shareOpen = false
    @Volatile var sessionCode = ""
    fun start(ctx: Context, backend: WebBackend) { TODO() }
    fun stop() { TODO() }
}
