package com.pelvitra.camview.tv

import org.json.JSONObject

/** Source IPTV configurée : lien M3U, serveur Xtream Codes ou fichier M3U. */
class TvSource(
    /** Type de source — l'une des constantes NONE/M3U/XTREAM/FILE. */
    var type: Int = NONE,
    var m3uUrl: String = "",
    var server: String = "",
    var user: String = "",
    var pass: String = "",
    var useTs: Boolean = true
) {
    /** Vrai si une source est configurée. */
    val configured: Boolean get() = type != NONE

    fun label(): String = when (type) {
        M3U -> "Lien M3U"
        XTREAM -> "Xtream · " + server.substringAfter("://").substringBefore('/')
        FILE -> "Fichier M3U"
        else -> "Aucune"
    }

    /**
     * With withSecrets false, the password is written as an empty string; the user is still
     * written.
     */
    fun toJson(withSecrets: Boolean = true): JSONObject = JSONObject()
        .put("type", type).put("m3uUrl", m3uUrl)
        .put("server", server).put("user", user).put("pass", if (withSecrets) pass else "")
        .put("useTs", useTs)

    companion object {
        const val NONE = 0
        const val M3U = 1
        const val XTREAM = 2
        const val FILE = 3   // fichier M3U

        // Missing keys give type 0 (NONE), empty strings, and useTs true.
        fun fromJson(o: JSONObject) = TvSource(
            type = o.optInt("type"),                       // 0 = aucune
            m3uUrl = o.optString("m3uUrl"),
            server = o.optString("server"), user = o.optString("user"),
            pass = o.optString("pass"), useTs = o.optBoolean("useTs", true)
        )
    }
}
