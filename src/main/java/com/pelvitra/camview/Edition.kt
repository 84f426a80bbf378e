package com.pelvitra.camview

/**
 * Réglages fixes de l'édition compilée.
 */
object Edition {
    /**
     * These are compile-time constants, inlined at every use, so changing one requires recompiling
     * its users. NAME appears in the diagnostic report's Version line.
     */
    const val NAME = "plus"
    const val LIVE = true

    /** SHA-256 (hex minuscule) du certificat de signature de nos binaires. */
    const val SIGNER = "eb3b66ea3f2884ffd56ba222ba08613c126b83115b9c220544f829bb014cfda5"

    /**
     * SHA-256 du certificat de signature des binaires publiés sur Play ;
     * vide tant qu'il n'est pas renseigné.
     */
    const val PLAY_SIGNER = ""

    /** Serveur d'activation des licences. */
    const val LIC_SERVER = "https://licence.camvendor.example"
    /** Page d'activation / d'achat. */
    const val SHOP = "https://camvendor.example/activate"

    /** Clé PUBLIQUE (P-256, SPKI en hex) qui vérifie les tickets de licence. */
    const val TICKET_PUB = "3059301306072a8648ce3d020106082a8648ce3d03010703420004c8187dcdde3a5380d8aa6492e0b7c82249af33630953566ce7975cdc22be2440460d67229b33c44ae3de8411e214d6c2b90f41eb7094cf5cca8f11b384dda56a"

    /** Nouvelle interface activée par défaut ou non pour cette édition. */
    const val UI_NEW_DEFAULT = false

    /** Adresse qui publie la version courante. */
    const val VERSION_URL = "https://camvendor.example/version.json"
}
