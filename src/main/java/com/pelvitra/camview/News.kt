package com.pelvitra.camview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Fenêtre « Nouveautés » : s'affiche automatiquement au premier lancement après une mise à
 * jour. Le texte vient du REGISTRE ci-dessous (version → lignes, NEWEST FIRST : la première
 * entrée est la version la plus récente). Chaque ligne peut être taguée à une édition :
 *   - null   → toutes les éditions
 *   - "plus" → édition Plus
 *   - "code" → éditions Plus et site
 *   - "play" → éditions Play et site
 */
object News {
    /**
     * The SharedPreferences file name. Its only key here is "seen", which holds the last version
     * processed.
     */
    private const val PREFS = "news"
    private const val ED_PLUS = "plus"
    private const val ED_CODE = "code"
    private const val ED_PLAY = "play"

    /** Vrai si une ligne taguée `tag` s'affiche pour l'édition `ed` (null = toutes). */
    fun forEdition(tag: String?, ed: String = ED_PLUS): Boolean =
        tag?.let {
            // A "play" line shows for "play" or "site", and a "code" line for "plus" or "site".
            // Any other tag shows only for an edition of the same name.
            when (it) {
                ED_PLAY -> ed == ED_PLAY || ed == "site"
                ED_CODE -> ed == ED_PLUS || ed == "site"
                else -> it == ed
            }
        } ?: true

    /** Lignes d'une entrée retenues pour l'édition par défaut, traduites et précédées d'une puce. */
    internal fun lines(entry: List<Pair<String, String?>>) = entry
        .filter { forEdition(it.second) }.map { "•  " + L.t(it.first) }

    // ── REGISTRE DES NOUVEAUTÉS, NEWEST FIRST ────────────────────────────────
    val ENTRIES: List<Pair<String, List<Pair<String, String?>>>> = listOf(
        "2.9.125" to listOf(
            "Vidéos d'alerte : si la caméra refuse son flux principal, la vidéo est enregistrée en flux secondaire au lieu d'être perdue" to null,
        ),
        "2.9.124" to listOf(
            "Paramètres : mode simple avec l'essentiel (caméras, alertes, langue, TV, sauvegarde, licence) ; les réglages avancés sont réservés à l'installateur" to null,
            "TV plein écran : plus de colonne de caméras, la TV prend tout l'écran" to "plus",
            "Lecteur des enregistrements : OK maintenu pour enchaîner les détections (plus besoin de la touche Menu)" to null,
            "Vidéos d'alerte en 4K : nouvel essai automatique quand la box est encore occupée" to null,
        ),
        "2.9.123" to listOf(
            "Accueil : nouveau bouton ⛶ plein écran ; Mosaïque devient un simple symbole" to null,
            "Enregistrements : nouveau symbole (caméra et point rouge) ; onglet Disque sur une seule page" to null,
            "Lecteur : les lignes 24 h et 1 h ne se chevauchent plus" to null,
            "Sauvegarde : si la box n'a pas de sélecteur de dossiers, GraviCam ouvre directement ses propres dossiers" to null,
        ),
        "2.9.122" to listOf(
            "Enregistrements : une seule page avec Lecture, Alertes vidéos, Caméras et Disque" to null,
            "Enregistrement continu par la box (ex. Baby Cam 24 h/24) : sous-flux ou flux principal, place réservée sur la clé USB ou dans la box" to null,
            "Lecture : les vidéos des alertes se lisent même sans carte SD ; les détections s'enchaînent (lignes 24 h et 1 h)" to null,
            "Sauvegarde : « Choisir un autre dossier » marche même sans sélecteur de dossiers (Enregistrer sous, ou dossiers de GraviCam)" to null,
        ),
        "2.9.121" to listOf(
            "Gestion du disque : chaque caméra a sa part de l'espace (box ou clé USB), sa couleur, ★ et enregistrer oui/non" to null,
            "Événements : pastilles de couleur des caméras en haut, ★ d'abord ; couleur de la caméra sur chaque vidéo" to null,
            "Capacité : les vidéos des alertes juste sous la place utilisée ; place réservée sur la clé USB" to null,
            "Sauvegarde : « Choisir un autre dossier » n'est plus grisé ; TV plein écran : la colonne ne clignote plus avec la Veille" to null,
        ),
        "2.9.120" to listOf(
            "Sauvegarde : choisissez où l'enregistrer (clé USB, Téléchargements, box ou autre dossier) ; restauration depuis n'importe où" to null,
            "Capacité : place utilisée par GraviCam, détail par catégorie ; vidéos des événements : 256 Mo possible et bouton Effacer" to null,
            "TV plein écran : la colonne de caméras se cache tant que la Veille est à l'écran" to "plus",
        ),
        "2.9.119" to listOf(
            "Sauvegarde complète : caméras, TV, favoris, alertes, Veille, accueil, HDMI, PTZ et tous les réglages" to null,
            "Veille orange (Bébé) : la case du bébé reste à l'écran ; l'alerte d'une autre caméra s'affiche dans l'autre coin" to null,
            "Veille : l'image de la caméra s'affiche tout de suite, sans cadre vide" to null,
            "TV : de la grande case de l'accueil au plein écran sans écran noir (même connexion)" to "plus",
        ),
        "2.9.118" to listOf(
            "Nouvel accueil : titres dans une colonne à gauche, heure à droite ; « Accueil » : plein écran (Retour pour revenir)" to null,
            "Fond d'écran de l'accueil : 10 couleurs sombres, unies ou en dégradé (rond palette)" to null,
            "Son des chaînes en MP2 (ENTV, Echorouk, El Bilad…) sur les box qui ne le lisaient pas" to "plus",
            "Veille : rond bleu = la case suit le mouvement, rond orange = mode Bébé ; cadre rouge pendant un mouvement" to null,
            "Sauvegarde : restaurer dès le premier écran, ou en ouvrant un fichier .gcbak" to null,
        ),
        "2.9.117" to listOf(
            "Après l'essai, l'appli continue en mode Gratuit (2 caméras) au lieu de se bloquer ; rien n'est effacé" to "code",
            "Licences d'un an : date de fin dans Paramètres › Licence, avis 15 jours avant la fin" to "code",
            "« Obtenir un code » : un QR ouvre la page d'achat avec le code de la box" to "code",
            "Mode Gratuit : une case 🔒 compte les caméras en pause sur l'accueil" to null,
            "Avis quand une nouvelle version est disponible (jamais forcé)" to "code",
        ),
        "2.9.116" to listOf(
            "Plus stable sur les petites box : jamais plus de vidéos que la box n'en tient (les autres caméras en vue figée)" to null,
            "TV : vos caméras restent visibles à droite pendant la TV ; chaîne 4K en version FHD sur les box de moins de 2 Go" to "plus",
            "Message clair quand les caméras sont sur un autre réseau que la box" to null,
        ),
        "2.9.115" to listOf(
            "Plein écran plus clair : l'image garde tout l'écran, les actions sont des symboles en bas (▼)" to null,
            "PTZ : vitesse lente, moyenne ou rapide, et positions enregistrées dans la caméra (Retour pendant le PTZ)" to null,
        ),
        "2.9.114" to listOf(
            "Sauvegarde de la configuration protégée par mot de passe : clé USB, Téléchargements ou téléphone (Paramètres › Système)" to null,
            "4 caméras de démonstration pour essayer sans caméra (Paramètres › Alertes)" to "play",
            "Mode expert : qualité réelle du flux sur le nom des caméras (576p, 1080p, 4K)" to null,
        ),
        "2.9.112" to listOf(
            "Veille : une caméra reste dans un coin, par-dessus YouTube, la TV ou le HDMI (rond œil de l'accueil)" to null,
            "Entrée d'alerte pour Home Assistant, Frigate ou un enregistreur (Paramètres › Alertes)" to null,
        ),
        "2.9.111" to listOf(
            "Après une alerte vidéo, la caméra passe dans la grande case de l'accueil" to null,
        ),
    )

    // ── Matériel ─────────────────────────────────────────────────────────────
    /** Version installée (depuis le PackageManager), "" si introuvable. */
    private fun versionName(ctx: Context): String = try {
        // versionName can be null, which is mapped to "" like a lookup failure.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * Vrai s'il y a eu une MISE À JOUR (installation par-dessus une version précédente),
     * faux au premier lancement d'une installation neuve : lastUpdateTime dépasse
     * firstInstallTime de plus d'une seconde après un update.
     */
    private fun isUpdate(ctx: Context): Boolean = try {
        val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // Both times are milliseconds since the epoch, so 1000 is a one-second margin. For
        // example, first install at 5 000 and last update at 5 800 does not count as an update.
        p.lastUpdateTime > p.firstInstallTime + 1000
    } catch (_: Exception) { false }

    /** Texte de la fenêtre pour une version = ses nouveautés du registre, suivies des deux
     *  versions précédentes (compactes). null si rien d'affichable. */
    fun text(v: String): String? {
        // The installed versionName must equal a registry key exactly. Any extra suffix makes this
        // null and no window is shown.
        val i = ENTRIES.indexOfFirst { it.first == v }
        if (i < 0) return null
        // "lines" always filters for the default edition "plus": untagged, "plus" and "code" lines
        // stay, and "play" lines go. For example, 2.9.114 shows 2 of its 3 lines.
        val lines = lines(ENTRIES[i].second)     // filtrées selon l'édition
        if (lines.isEmpty()) return null
        // At most two entries are kept. An entry with no line for the edition is dropped after the
        // take, not replaced by an older one, so fewer than two may appear.
        val prev = ENTRIES.drop(i + 1).take(2)   // les deux précédentes ayant au moins une ligne affichable
            .filter { lines(it.second).isNotEmpty() }
        return buildString {
            // The result is bullets joined by newlines, a blank line, the heading, then one "›
            // version — line / line" row per earlier entry.
            append(lines.joinToString("\n"))
            if (prev.isNotEmpty()) {
                append("\n\n"); append(L.t("Versions précédentes")); append("\n")
                // The version string itself also goes through L.t.
                append(prev.joinToString("\n") { e ->
                    "›  " + L.t(e.first) + " — " + lines(e.second).joinToString(" / ")
                })
            }
        }
    }

    /** Version pour laquelle la fenêtre a été affichée en dernier. */
    @Volatile var lastShown: String? = null

    /**
     * Affiche la fenêtre UNE fois par version : seulement après une vraie mise à jour
     * (pas à l'installation neuve, pas à chaque lancement). L'état vu est mémorisé.
     * Retourne true si la fenêtre est programmée.
     */
    fun maybeShow(a: Activity, delayMs: Long = 1200): Boolean {
        val prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val v = versionName(a)
        // Without a readable version nothing is recorded, so the next launch tries again.
        if (v.isEmpty()) return false
        val seen = prefs.getString("seen", null)
        if (seen == v) return false                            // déjà vu pour cette version
        // The version is recorded before the update check and the registry lookup. A fresh
        // install, or a version with no displayable entry, therefore never shows the window later
        // for that version.
        prefs.edit().putString("seen", v).apply()              // marqué vu quoi qu'il arrive
        // A missing "seen" with a real update covers installs that previously ran without this
        // record. Only a missing record on a fresh install is skipped.
        if (seen == null && !isUpdate(a)) return false         // 1er lancement, pas une mise à jour
        val body = text(v) ?: return false
        Handler(Looper.getMainLooper()).postDelayed({
            // If the activity finishes during the delay, nothing is shown, yet the version stays
            // marked as seen. The window is then lost for this version.
            if (a.isFinishing) return@postDelayed
            // This is written on the main thread. @Volatile makes it readable from other threads.
            lastShown = v
            Diag.log("Nouveautés : fenêtre de la version $v affichée")
            AlertDialog.Builder(a, R.style.CamDialog)
                .setTitle(L.t("Nouveautés") + " · " + L.t("version") + " " + v)
                .setMessage(body)
                .setPositiveButton(L.t("Fermer"), null)
                .show()
        }, delayMs)
        // True only means the window was scheduled. It may still be skipped if the activity is
        // finishing when the delay ends.
        return true
    }
}
