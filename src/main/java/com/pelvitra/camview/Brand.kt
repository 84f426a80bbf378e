package com.pelvitra.camview

/** Marques de caméras ; CUSTOM prend une adresse RTSP saisie. */
enum class Brand(val label: String, val usesCustomUrl: Boolean = false) {
    HIKVISION("Hikvision"),
    DAHUA("Dahua"),
    CUSTOM("Autre (URL RTSP)", true),
}
