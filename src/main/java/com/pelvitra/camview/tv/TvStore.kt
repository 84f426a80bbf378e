package com.pelvitra.camview.tv

import android.content.Context
import com.pelvitra.camview.Diag
import com.pelvitra.camview.Secret
import com.pelvitra.camview.TvGate
import com.pelvitra.camview.TvSetup
import com.pelvitra.camview.events.Http
import com.pelvitra.camview.lic.Access
import com.pelvitra.camview.profile.Learned
import com.pelvitra.camview.profile.StreamProfiles
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder

/**
 * Playlists et réglages de la TV, gardés sur l'appareil ; aucune chaîne n'est lue sans abonnement.
 *
 * Les chaînes vivent dans une base locale. Le fichier `channels.json` qui les a précédées est
 * relu une fois puis supprimé.
 */
object TvStore {

    private const val PREFS = "camview_tv"

    private fun p(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun file(ctx: Context) = File(ctx.filesDir, "channels.json")
    fun playlistFile(ctx: Context) = File(ctx.filesDir, "playlist.m3u")

    // ---- Source (identifiants chiffrés) -------------------------------------------------------

    fun source(ctx: Context): TvSource {
        return try {
            val s = TvSource.fromJson(JSONObject(p(ctx).getString("source", "{}") ?: "{}"))
            s.pass = Secret.dec(s.pass)
            s.m3uUrl = Secret.dec(s.m3uUrl)
            /* Migration unique : le TS devient le choix par défaut tant qu'aucune source n'a été
             * enregistrée à la main. */
            if (!s.useTs && !p(ctx).getBoolean("tsDefault261", false)) {
                s.useTs = true
                saveSource(ctx, s)
            }
            s
        } catch (_: Exception) {
            TvSource()
        }
    }

    private fun isTs(u: String) = u.substringBefore('?').endsWith(".ts", true)
    private fun isHls(u: String) = u.substringBefore('?').let { it.endsWith(".m3u8", true) || it.endsWith(".m3u", true) }

    /* ---- Ordre des formats ------------------------------------------------------------------ */

    /** Adresse sans paramètres ni extension de flux : la clé d'un diffuseur. */
    private fun key(u: String): String {
        val base = u.substringBefore('?')
        return when {
            isTs(base) -> base.dropLast(3)
            base.endsWith(".m3u8", true) -> base.dropLast(5)
            else -> base
        }
    }
    /** Clés dont le flux TS a été refusé — chargées une fois depuis les préférences. */
    @Volatile
    private var refused: HashSet<String>? = null
    /** Préférence TS en mémoire (null = lue depuis la source). */
    @Volatile
    private var tsPref: Boolean? = null

    /**
     * Réordonne les adresses d'une chaîne : pour un diffuseur à identifiant numérique, si le TS
     * est préféré et n'a pas été refusé, les adresses TS d'abord ; sinon les adresses HLS
     * d'abord. Les autres suivent, dans leur ordre d'origine.
     */
    fun orderFormats(ctx: Context, urls: List<String>): List<String> {
        if (urls.size < 2) return urls
        val pref = tsPref ?: source(ctx).useTs.also { tsPref = it }
        val bad = refusedSet(ctx)
        val group1 = ArrayList<String>() // formats essayés en premier
        val group2 = ArrayList<String>() // formats essayés en dernier seulement
        urls.forEach { u ->
            val k = key(u)
            val proxyStream = pref && k !in bad && k.substringAfterLast('/').all { it.isDigit() }
            if (proxyStream && isTs(u) || !proxyStream && isHls(u)) group1.add(u) else group2.add(u)
        }
        return group1 + group2
    }

    /** Mémorise la clé d'un flux TS refusé. */
    fun rememberRefused(ctx: Context, url: String) {
        if (!isTs(url)) return
        val s = refusedSet(ctx)
        if (!s.add(key(url))) return
        p(ctx).edit().putString("tsRefused", JSONArray(s.toList()).toString()).apply()
    }

    private fun refusedSet(ctx: Context): HashSet<String> {
        var s = refused
        if (s == null) {
            s = HashSet()
            try {
                val a = JSONArray(p(ctx).getString("tsRefused", "[]") ?: "[]")
                for (i in 0 until a.length()) s.add(a.getString(i))
            } catch (_: Exception) {}
            refused = s
        }
        return s
    }

    /** Basculement manuel du format : la préférence est gardée en mémoire. */
    fun setTsPreference(ctx: Context, ts: Boolean) {
        tsPref = ts
        if (ts) refused = null // les refus seront relus depuis les préférences
    }

    fun saveSource(ctx: Context, s: TvSource) {
        tsPref = s.useTs // le réglage fait foi sans relire les préférences (orderFormats)
        /* Toute sauvegarde vaut choix délibéré : la migration automatique vers le TS ne
         * s'appliquera plus. */
        p(ctx).edit().putBoolean("tsDefault261", true).apply()
        // Une URL qui porte des identifiants (masquable) est gardée chiffrée ; une URL nue est
        // gardée nue.
        val m3uStored = if (TvSetup.maskUrl(s.m3uUrl) != s.m3uUrl) Secret.enc(s.m3uUrl) else s.m3uUrl
        p(ctx).edit().putString("source", s.toJson().put("pass", Secret.enc(s.pass)).put("m3uUrl", m3uStored).toString()).apply()
    }

    /* ---- Chaînes (base locale) -----------------------------------------------------------------
     *
     * Les identifiants repérés dans la source sont passés à la base (TvDb) à la lecture.
     * Ils sont mémorisés chiffrés, à côté de la base. */

    private fun creds(ctx: Context): List<Pair<String, String>> {
        return try {
            val a = JSONArray(Secret.dec(p(ctx).getString("creds", "") ?: ""))
            (0 until a.length()).map { "$it" to a.getString(it) }
        } catch (_: Exception) { emptyList() }
    }

    private fun saveCreds(ctx: Context, list: List<String>) {
        p(ctx).edit().putString("creds", Secret.enc(JSONArray(list).toString())).commit()
    }

    @Synchronized fun forget() { cache = null }

    /**
     * Dérive du fournisseur les chaînes communes à épurer du titre : identifiants Xtream,
     * valeurs « identifiant », « mot de passe » ou « jeton » lues dans l'adresse, segments d'un
     * chemin de lecture. Plusieurs encodages de chaque cas, les plus longs d'abord.
     */
    fun findCreds(s: TvSource, list: List<Channel>): List<String> {
        val out = LinkedHashSet<String>()
        fun add(v: String?) {
            if (v != null && v.length >= 3) {
                out.add(v)
                out.add(Xtream.enc(v))
                runCatching { out.add(URLDecoder.decode(v, "UTF-8")) }
            }
        }
        if (s.type == TvSource.XTREAM) {
            add(s.user); add(s.pass)
        }
        val kv = Regex("""[?&](?:username|user|password|pass|pwd|token)=([^&#\s]+)""", RegexOption.IGNORE_CASE)
        /* chemins de lecture : direct, VOD, séries et rediffusion */
        val path = Regex("""/(?:live|movie|series|timeshift)/([^/\s]+)/([^/\s]+)/""")
        val more = Regex("""^[a-z]+://[^/\s]+/([^?#\s]+)/\d+(?:\.[a-z0-9]+)?(?:[?#]|$)""", RegexOption.IGNORE_CASE)
        val urls = listOf(s.m3uUrl) + list.asSequence().take(200).flatMap { it.urls.asSequence() }.toList()
        for (u in urls) {
            for (m in kv.findAll(u)) add(m.groupValues[1])
            path.find(u)?.let { add(it.groupValues[1]); add(it.groupValues[2]) }
            more.find(u)?.let { for (g in it.groupValues[1].split('/')) add(g) }
        }
        return out.filter { it.length >= 3 }.sortedByDescending { it.length }
    }

    private var cache: List<Channel>? = null

    @Synchronized
    fun channels(ctx: Context): List<Channel> {
        if (!Access.state(ctx).live) return emptyList() // lecture de la TV sans abonnement : rien, jamais
        if (!TvGate.ok(ctx)) return emptyList()
        cache?.let { return it }
        migrateJson(ctx)
        val list = try { TvDb.get(ctx).all(creds(ctx)) } catch (e: Exception) {
            Diag.log("TV — base des chaînes illisible : ${e.message}")
            emptyList()
        }
        cache = list
        return list
    }

    @Synchronized
    private fun store(ctx: Context, list: List<Channel>, s: TvSource = source(ctx)) {
        val creds = findCreds(s, list)
        saveCreds(ctx, creds)
        TvDb.get(ctx).replaceAll(list, creds.mapIndexed { i, c -> "$i" to c })
        file(ctx).delete()
        cache = list
        p(ctx).edit().putLong("updated", System.currentTimeMillis()).apply()
    }

    private fun migrateJson(ctx: Context) {
        val f = file(ctx)
        if (!f.exists()) return
        /* On relit l'ancien fichier, on l'écrit dans la base, puis on le supprime, même s'il
         * était illisible. */
        try {
            val a = JSONArray(f.readText())
            val list = ArrayList<Channel>(a.length())
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val urls = o.optJSONArray("urls")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
                list.add(Channel(o.optString("id"), o.optString("name"), urls, o.optString("logo"), o.optString("group"), o.optInt("streamId"), o.optInt("num")))
            }
            store(ctx, list)
            Diag.log("${list.size} chaînes déplacées dans la base locale (adresses sans identifiants)")
        } catch (_: Exception) {}
        f.delete()
    }

    fun lastUpdate(ctx: Context) = p(ctx).getLong("updated", 0)

    /**
     * Télécharge la liste selon la source, l'assainit et la stocke. Attend un appel réseau :
     * à lancer hors du fil d'affichage. Retourne le nombre de chaînes. Lève une exception
     * avec un message lisible en cas d'échec.
     */
    fun refresh(ctx: Context, s: TvSource = source(ctx)): Int {
        val list = when (s.type) {
            TvSource.M3U -> {
                if (!s.m3uUrl.startsWith("http", true)) throw IllegalArgumentException("Lien M3U invalide")
                M3u.parse(String(Http.get(s.m3uUrl.trim(), "", "", 40 * 1024 * 1024, TvUa.value), Charsets.UTF_8))
            }
            TvSource.FILE -> {
                val f = playlistFile(ctx)
                if (!f.exists()) throw IllegalArgumentException("Aucun fichier M3U envoyé")
                M3u.parse(f.readText())
            }
            TvSource.XTREAM -> {
                val x = Xtream(s.server, s.user, s.pass, s.useTs)
                x.check()?.let { throw IllegalStateException(it) }
                x.channels()
            }
            else -> emptyList()
        }
        if (s.type != TvSource.NONE && list.isEmpty()) throw IllegalStateException("La liste ne contient aucune chaîne")
        store(ctx, list, s)
        return list.size
    }

    fun clear(ctx: Context) {
        file(ctx).delete()
        try { TvDb.get(ctx).clear() } catch (_: Exception) {}
        p(ctx).edit().remove("creds").apply()
        cache = emptyList()
    }

    fun byId(ctx: Context, id: String?): Channel? = id?.let { i -> channels(ctx).firstOrNull { it.id == i } }

    /** Groupes/catégories dans l'ordre personnalisé (à défaut, ordre d'apparition). */
    fun groups(ctx: Context): List<String> {
        val present = channels(ctx).map { it.group }.filter { it.isNotBlank() }.distinct()
        val order = lines(ctx, "groupOrder")
        return present.sortedBy { val i = order.indexOf(it); if (i < 0) Int.MAX_VALUE else i }
    }

    /** Catégories laissées à l'écran (= ordre personnalisé moins les masquées). */
    fun visibleGroups(ctx: Context): List<String> {
        val h = hiddenGroups(ctx); return groups(ctx).filter { it !in h }
    }

    fun hiddenGroups(ctx: Context) = lines(ctx, "hiddenGroups").toSet()

    fun setGroupHidden(ctx: Context, g: String, hidden: Boolean) {
        val s = hiddenGroups(ctx).toMutableSet()
        if (hidden) s.add(g) else s.remove(g)
        setLines(ctx, "hiddenGroups", s.toList())
    }

    /** Remise en masse (pour l'éditeur de catégories). */
    fun setHiddenGroups(ctx: Context, h: Collection<String>) = setLines(ctx, "hiddenGroups", h.toList())

    fun moveGroup(ctx: Context, g: String, delta: Int) {
        val cur = groups(ctx).toMutableList()
        val i = cur.indexOf(g); val j = i + delta
        if (i < 0 || j < 0 || j >= cur.size) return
        cur[i] = cur[j]; cur[j] = g
        setLines(ctx, "groupOrder", cur)
    }

    fun visibleChannels(ctx: Context): List<Channel> {
        val h = hiddenGroups(ctx); return channels(ctx).filter { it.group !in h }
    }

    private fun lines(ctx: Context, key: String) =
        (p(ctx).getString(key, "") ?: "").split('\n').filter { it.isNotEmpty() }
    private fun setLines(ctx: Context, key: String, l: List<String>) { p(ctx).edit().putString(key, l.joinToString("\n")).apply() }

    // ---- Historique (zap arrière, dernière regardée d'abord) ----------------------------------

    fun recents(ctx: Context): List<Channel> {
        val byId = channels(ctx).associateBy { it.id }
        return lines(ctx, "recents").mapNotNull { byId[it] }
    }

    private fun pushRecent(ctx: Context, id: String) {
        val r = lines(ctx, "recents").toMutableList()
        r.remove(id); r.add(0, id)
        setLines(ctx, "recents", r.take(20))
    }

    /** Chaîne juste avant celle en cours (zap arrière). */
    fun previousChannel(ctx: Context): Channel? = recents(ctx).getOrNull(1)

    /** Place une chaîne d'un cran dans les favoris (delta -1 = plus haut, +1 = plus bas) ; rien si déjà au bord. */
    fun moveFavorite(ctx: Context, id: String, delta: Int) {
        val f = favorites(ctx).toMutableList()
        val i = f.indexOf(id); val j = i + delta
        if (i < 0 || j < 0 || j >= f.size) return
        f[i] = f[j]; f[j] = id
        p(ctx).edit().putString("favs", f.joinToString("\n")).apply()
    }

    // ---- Favoris ------------------------------------------------------------------------------

    /** Chaînes marquées favorites, dans l'ordre enregistré. */
    fun favorites(ctx: Context): List<String> =
        p(ctx).getString("favs", "")!!.split('\n').filter { it.isNotEmpty() }

    fun isFavorite(ctx: Context, id: String) = id in favorites(ctx)

    /** Bascule le favori ; retourne l'état après bascule (vrai = ajouté). */
    fun toggleFavorite(ctx: Context, id: String): Boolean {
        val f = favorites(ctx).toMutableList()
        val nowFav = if (f.remove(id)) false else { f.add(id); true }
        p(ctx).edit().putString("favs", f.joinToString("\n")).apply()
        return nowFav
    }

    fun favoriteChannels(ctx: Context): List<Channel> {
        val byId = channels(ctx).associateBy { it.id }
        return favorites(ctx).mapNotNull { byId[it] }
    }

    // ---- Qualités multiples (SD / HD / FHD d'une même chaîne) ------------------------------------
    /** Nom de base d'une chaîne : la clé commune entre les variantes d'une même chaîne. */
    fun baseName(name: String): String {
        val s = QUAL.replace(Regex("""[\[\]()|:_.\-]""").replace(name, " "), " ")
        return Regex("""\s+""").replace(s, " ").trim().lowercase()
    }

    /** Diffuse en HDR (signalé par la liste). */
    fun isHdrName(name: String): Boolean = isHdr(name)

    /**
     * Flux lourd : HDR, marqueur relevé dans le nom, ou hauteur d'image connue d'au moins
     * 2000 lignes.
     */
    fun isHeavy(name: String): Boolean =
        isHdr(name) || Regex("""\b(?:UHD|4K|8K|2160P?)\b""", RegexOption.IGNORE_CASE).containsMatchIn(name) || (StreamProfiles.tvHeight(name) ?: 0) >= 2000

    /** Diffuse en HDR : profil appris en priorité, à défaut le marquage du nom. */
    fun isHdr(name: String): Boolean =
        StreamProfiles.tvHdr(name) ?: HDR_MARK.containsMatchIn(name)

    /** Variante SDR, seulement si elle est souhaitée. */
    fun sdrVariant(ctx: Context, ch: Channel): Channel? {
        if (!Learned.sdrWanted()) return null
        return lightVariant(ctx, ch)
    }

    /**
     * Version plus légère de la même chaîne pour un flux lourd : hors HDR, du même groupe
     * d'abord, puis selon le rang de qualité du nom.
     */
    fun lightVariant(ctx: Context, ch: Channel): Channel? {
        if (!isHeavy(ch.name)) return null
        val base = baseName(ch.name)
        if (base.isEmpty()) return null
        return channels(ctx)
            .filter { it.id != ch.id && baseName(it.name) == base && !isHdr(it.name) && lightVariantRank(it.name) < 9 }
            .minWithOrNull(compareBy({ if (it.group == ch.group) 0 else 1 }, { lightVariantRank(it.name) }))
    }

    private fun lightVariantRank(name: String): Int {
        val n = name.uppercase()
        return when {
            Regex("""\b(?:UHD|4K|8K|2160P?)\b""").containsMatchIn(n) -> 9
            Regex("""\b(?:FHD|1080[PI]?)\b""").containsMatchIn(n) -> 0
            Regex("""\b(?:HD|720P?)\b""").containsMatchIn(n) -> 1
            Regex("""\b(?:SD|576[PI]?|480[PI]?)\b""").containsMatchIn(n) -> 2
            else -> 3
        }
    }

    private val QUAL = Regex("""\b(?:SD|HD|FHD|UHD|QHD|4K|8K|2160P?|1080[PI]?|720P?|576[PI]?|480[PI]?|HDR(?:10)?|HEVC|H265)\b""", RegexOption.IGNORE_CASE)
    private val HDR_MARK = Regex("""\bHDR\b|DOLBY ?VISION""", RegexOption.IGNORE_CASE)

    // ---- Dernière chaîne regardée -------------------------------------------------------------

    fun lastChannel(ctx: Context): Channel? =
        byId(ctx, p(ctx).getString("last", null)) ?: channels(ctx).firstOrNull()

    /** Enregistre la chaîne lue (au démarrage comme au zap) pour la reprise et l'historique. */
    fun setLastChannel(ctx: Context, id: String) {
        p(ctx).edit().putString("last", id).apply()
        pushRecent(ctx, id)
    }

    // ---- Lecteur & session --------------------------------------------------------------------

    /** 0 = Media3, 1 = lecteur Android. */
    fun engine(ctx: Context) = p(ctx).getInt("engine", ENGINE_MEDIA3)
    fun setEngine(ctx: Context, e: Int) = p(ctx).edit().putInt("engine", e).apply()

    /** Identité réseau du lecteur (0 = VLC, 1 = GraviCam, 2 = Android, 3 = Media3). */
    fun uaMode(ctx: Context) = p(ctx).getInt("ua", UA_VLC)
    fun setUaMode(ctx: Context, m: Int) { p(ctx).edit().putInt("ua", m).apply(); TvUa.load(ctx) }
    fun uaLabel(m: Int) = when (m) { UA_CAMVIEW -> "GraviCam"; UA_ANDROID -> "Android (système)"; UA_MEDIA3 -> "Lecteur Media3"; else -> "VLC" }
    const val ENGINE_MEDIA3 = 0

    const val ENGINE_ANDROID = 1

    const val UA_VLC = 0
    const val UA_CAMVIEW = 1
    const val UA_ANDROID = 2
    const val UA_MEDIA3 = 3

    const val BUFFER_FAST = 0
    const val BUFFER_NORMAL = 1
    const val BUFFER_SAFE = 2

    const val AUTOPLAY_MS = 1000L

    /** Réserve de lecture : 0 = rapide, 1 = normale, 2 = sûre. */
    fun buffer(ctx: Context) = p(ctx).getInt("buffer", BUFFER_NORMAL)
    fun setBuffer(ctx: Context, b: Int) = p(ctx).edit().putInt("buffer", b).apply()

    /** Mur de miniatures : gadget (réglage), éligibilité abonnement, et la chaîne préférée. */
    fun wallEnabled(ctx: Context) = Access.state(ctx).live && p(ctx).getBoolean("wall", false)
    fun setWall(ctx: Context, on: Boolean) = p(ctx).edit().putBoolean("wall", on).apply()
    fun wallChannel(ctx: Context): Channel? =
        byId(ctx, p(ctx).getString("wallCh", null)) ?: lastChannel(ctx)
    fun setWallChannel(ctx: Context, id: String) = p(ctx).edit().putString("wallCh", id).apply()

    /** Son de la case préférée : activé par défaut. */
    fun wallSound(ctx: Context) = p(ctx).getBoolean("wallSound", true)
    fun setWallSound(ctx: Context, on: Boolean) = p(ctx).edit().putBoolean("wallSound", on).apply()

    // ---- Groupes personnalisés ----------------------------------------------------------------
    // Listes de chaînes choisies à la main, indépendantes des catégories du fournisseur.
    // {"name":..,"ids":[..],"hidden":bool}

    class UserGroup(var name: String, val ids: MutableList<String>, var hidden: Boolean = false) {
        fun toJson() = JSONObject().put("name", name).put("ids", JSONArray(ids)).put("hidden", hidden)
        companion object {
            fun fromJson(o: JSONObject) = UserGroup(
                o.optString("name"),
                o.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }.toMutableList() } ?: mutableListOf(),
                o.optBoolean("hidden", false))
        }
    }

    fun userGroups(ctx: Context): MutableList<UserGroup> {
        return try {
            JSONArray(p(ctx).getString("ugroups", "[]") ?: "[]")
                .let { a -> (0 until a.length()).map { UserGroup.fromJson(a.getJSONObject(it)) } }
                .filter { it.name.isNotBlank() }.toMutableList()
        } catch (_: Exception) { mutableListOf() }
    }
    fun saveUserGroups(ctx: Context, l: List<UserGroup>) {
        p(ctx).edit().putString("ugroups", JSONArray().apply { l.forEach { put(it.toJson()) } }.toString()).apply()
    }
    fun userGroup(ctx: Context, name: String) = userGroups(ctx).firstOrNull { it.name == name }
    fun addUserGroup(ctx: Context, name: String, ids: List<String>): Boolean {
        val n = name.trim(); val l = userGroups(ctx)
        if (n.isEmpty() || l.any { it.name.equals(n, true) }) return false
        l.add(UserGroup(n, ids.distinct().toMutableList()))
        saveUserGroups(ctx, l)
        return true
    }
    private fun editGroup(ctx: Context, name: String, f: (MutableList<UserGroup>, UserGroup) -> Unit) {
        val l = userGroups(ctx)
        val g = l.firstOrNull { it.name == name } ?: return
        f(l, g); saveUserGroups(ctx, l)
    }
    fun renameUserGroup(ctx: Context, name: String, to: String): Boolean {
        val n = to.trim(); val l = userGroups(ctx)
        if (n.isEmpty() || l.any { it.name.equals(n, true) && it.name != name }) return false
        l.firstOrNull { it.name == name }?.name = n
        saveUserGroups(ctx, l)
        return true
    }
    fun deleteUserGroup(ctx: Context, name: String) = editGroup(ctx, name) { l, g -> l.remove(g) }
    fun setUserGroupHidden(ctx: Context, name: String, hidden: Boolean) = editGroup(ctx, name) { _, g -> g.hidden = hidden }
    fun setUserGroupIds(ctx: Context, name: String, ids: List<String>) = editGroup(ctx, name) { _, g ->
        g.ids.clear(); g.ids.addAll(ids.distinct())
    }
    fun moveUserGroup(ctx: Context, name: String, delta: Int) = editGroup(ctx, name) { l, g ->
        val i = l.indexOf(g); val j = i + delta
        if (j in l.indices) { l[i] = l[j]; l[j] = g }
    }
    fun toggleInGroup(ctx: Context, name: String, id: String): Boolean {
        var now = false
        editGroup(ctx, name) { _, g ->
            if (!g.ids.remove(id)) { g.ids.add(id); now = true } }
        return now
    }
    fun moveInGroup(ctx: Context, name: String, id: String, delta: Int) = editGroup(ctx, name) { _, g ->
        val i = g.ids.indexOf(id); val j = i + delta
        if (i >= 0 && j in g.ids.indices) { g.ids[i] = g.ids[j]; g.ids[j] = id }
    }
    /** Chaînes d'un groupe, dans l'ordre de la liste. */
    fun groupChannels(ctx: Context, name: String): List<Channel> {
        val g = userGroup(ctx, name) ?: return emptyList()
        val byId = channels(ctx).associateBy { it.id }
        return g.ids.mapNotNull { byId[it] }
    }

    // ---- Groupe de zap -----------------------------------------------------------------------
    // Valeurs : "" tout, "favs", "user:<nom>", "named:<groupe>".
    fun setZapGroup(ctx: Context, key: String) { p(ctx).edit().putString("zapGroup", key).apply() }
    fun zapGroup(ctx: Context) = p(ctx).getString("zapGroup", "") ?: ""
    /** Groupe de zap propre à une chaîne : un groupe natif du fournisseur (clé `named:<groupe>`),
     *  sinon "" (= tout le lecteur). */
    fun zapGroupOf(c: Channel): String = if (c.group.isNotBlank()) "named:" + c.group else ""

    private fun zapGroupChannels(ctx: Context, key: String): List<Channel> = when {
        key == "favs" -> favoriteChannels(ctx)
        key.startsWith("user:") -> groupChannels(ctx, key.substring(5))
        key.startsWith("named:") -> channels(ctx).filter { it.group == key.substring(6) }
        else -> emptyList()
    }
    /**
     * Liste de zap d'une chaîne en cours de lecture : le groupe de zap réglé s'il la contient,
     * sinon les favoris s'ils la contiennent, sinon sa catégorie native, à défaut toutes les
     * chaînes visibles. Sans chaîne en cours : le groupe réglé, puis les favoris, puis tout.
     */
    fun zapList(ctx: Context, playingId: String?): List<Channel> {
        val playing = byId(ctx, playingId)
        val setLocal = zapGroupChannels(ctx, zapGroup(ctx))
        if (playing == null) return setLocal.ifEmpty { favoriteChannels(ctx).ifEmpty { visibleChannels(ctx) } }
        if (setLocal.any { it.id == playing.id }) return setLocal
        val favs = favoriteChannels(ctx)
        if (favs.any { it.id == playing.id }) return favs
        val own = zapGroupChannels(ctx, zapGroupOf(playing))
        return own.ifEmpty { visibleChannels(ctx) }
    }

    /** Colonne droite — réglages */
    fun colOpt(ctx: Context, key: String) = p(ctx).getBoolean("col_$key", false)
    fun setColOpt(ctx: Context, key: String, on: Boolean) = p(ctx).edit().putBoolean("col_$key", on).apply()
    fun autoPlay(ctx: Context) = p(ctx).getBoolean("autoplay", false)
    fun setAutoPlay(ctx: Context, on: Boolean) = p(ctx).edit().putBoolean("autoplay", on).apply()
    fun showClock(ctx: Context) = p(ctx).getBoolean("clock", false)
    fun setShowClock(ctx: Context, on: Boolean) = p(ctx).edit().putBoolean("clock", on).apply()

    // ---- Groupes (carnet + ordre des rubriques) ---------------------------------------------------

    /** Rubriques de la colonne : clé et libellé. */
    val COL_OPTS = listOf(
        "favs" to "Favoris",
        "recents" to "Récents",
        "all" to "Toutes les chaînes",
        "provider" to "Groupes du fournisseur",
        "search" to "Rechercher",
        "prev" to "Chaîne précédente",
    )

    /** Export des groupes, des favoris, des rubriques et des réglages — rien d'autre. */
    fun groupsJson(ctx: Context): JSONObject {
        val a = JSONArray()
        userGroups(ctx).forEach { a.put(it.toJson()) }
        return JSONObject()
            .put("groups", a)
            .put("favs", JSONArray(favorites(ctx)))
            .put("column", JSONObject().apply { COL_OPTS.forEach { (k, _) -> put(k, colOpt(ctx, k)) } })
            .put("autoplay", autoPlay(ctx))
            .put("clock", showClock(ctx))
    }

    fun applyGroupsJson(ctx: Context, o: JSONObject) {
        o.optJSONArray("groups")?.let { a -> saveUserGroups(ctx, (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(UserGroup::fromJson) }) }
        o.optJSONArray("favs")?.let { a -> p(ctx).edit().putString("favs", (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }.joinToString("\n")).apply() }
        o.optJSONObject("column")?.let { c -> COL_OPTS.forEach { (k, _) -> if (c.has(k)) setColOpt(ctx, k, c.optBoolean(k)) } }
        if (o.has("autoplay")) setAutoPlay(ctx, o.optBoolean("autoplay"))
        if (o.has("clock")) setShowClock(ctx, o.optBoolean("clock"))
    }
}
