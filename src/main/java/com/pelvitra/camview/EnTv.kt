/*
 * Holds the English texts for the live TV, M3U and Xtream screens as one fixed table, keyed by the
 * French wording of each text, so callers can find the English version of a French string they
 * already have.
 */
package com.pelvitra.camview

/** Traductions anglaises des écrans « TV en direct » / M3U. */
object EnTv {
    /**
     * A French string finds its English text only if it matches a key exactly, including
     * apostrophes, arrows, ellipses and embedded line breaks, so any change to the French wording
     * elsewhere must be copied here or the lookup finds nothing. Multi-line values keep the same
     * line breaks as their keys, so the layout stays the same in both languages. If a key were
     * listed twice, hashMapOf would keep only the last pair.
     */
    val map: Map<String, String> = hashMapOf(
        "Saisir l'abonnement IPTV depuis le téléphone : scannez ce code (même Wi-Fi). Uniquement des sources légales." to
            "Enter the IPTV subscription from your phone: scan this code (same Wi-Fi). Legal sources only.",
        "Source M3U ou Xtream, mise à jour, format" to "M3U or Xtream source, update, format",
        "Fichier M3U" to "M3U file",
        "Lien M3U" to "M3U link",
        "Compte Xtream" to "Xtream account",
        "Lien M3U (adresse de la liste)" to "M3U link (list address)",
        "Fichier M3U envoyé depuis le téléphone" to "M3U file sent from the phone",
        "Compte Xtream (serveur, identifiant, mot de passe)" to "Xtream account (server, username, password)",
        "Ajoutez l'abonnement IPTV du client (lien M3U ou compte Xtream) pour mélanger TV et caméras. Uniquement des sources légales." to
            "Add the customer's IPTV subscription (M3U link or Xtream account) to mix TV and cameras. Legal sources only.",
        "Format des flux Xtream" to "Xtream stream format",
        "HLS (.m3u8, recommandé)" to "HLS (.m3u8, recommended)",
        "HLS (.m3u8, secours)" to "HLS (.m3u8, fallback)",
        "Aucune source TV configurée.\nParamètres → Télévision (lien M3U ou compte Xtream),\nou depuis le téléphone : QR code de l'écran Paramètres." to
            "No TV source set up.\nSettings → Live TV (M3U link or Xtream account),\nor from the phone: the QR code on the Settings screen.",
        "Scannez le QR code de l'écran Paramètres avec votre téléphone : rubrique « Télévision » → Envoyer un fichier M3U." to
            "Scan the QR code on the Settings screen with your phone: \"Live TV\" section → Send an M3U file.",
        "Scannez ce code avec le téléphone (même Wi-Fi) pour saisir l'abonnement IPTV (lien M3U ou compte Xtream). Uniquement des sources légales." to
            "Scan this code with your phone (same Wi-Fi) to enter the IPTV subscription (M3U link or Xtream account). Legal sources only.",
        "Ce fichier n'est pas une liste M3U" to "This file is not an M3U list",
        "Aucune chaîne. Configurez un lien M3U ou un compte Xtream (abonnement légal) dans ⚙ Paramètres → TV en direct." to
            "No channel. Set up an M3U link or an Xtream account (legal subscription) in ⚙ Settings → Live TV.",
        "Chaînes TV par Internet (IPTV)" to "Internet TV channels (IPTV)",
        "Alertes vidéo (carte par-dessus YouTube, IPTV…)" to "Video alerts (card over YouTube, IPTV…)",
        "Chaînes IPTV, sources HDMI de la TV" to "IPTV channels, TV HDMI sources",
    )
}
