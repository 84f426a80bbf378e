package com.pelvitra.camview

import android.app.Activity

/** Rapport de diagnostic servi sur le réseau local, montré en QR code. */
fun shareQr(a: Activity) { TODO() }
