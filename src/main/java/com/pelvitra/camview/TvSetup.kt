package com.pelvitra.camview

import android.content.Context
import com.pelvitra.camview.tv.MediaCaps
import com.pelvitra.camview.tv.TvSource
import com.pelvitra.camview.tv.TvStore
import com.pelvitra.camview.tv.ZapOpen
import com.pelvitra.camview.web.WebError
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Réglage de la source TV (web) et lignes de diagnostic. */
object TvSetup {
    /** Source (sans mot de passe, adresses masquées) et réglages du lecteur. */
    fun webGet(ctx: Context): String {
        val s = TvStore.source(ctx)
        return JSONObject()
            .put("source", JSONObject().put("type", s.type).put("m3uUrl", maskUrl(s.m3uUrl))
                .put("server", maskUrl(s.server)).put("user", s.user).put("hasPass", s.pass.isNotEmpty())
                .put("useTs", s.useTs))
            .put("label", s.label()).put("count", TvStore.channels(ctx).size).put("updated", TvStore.lastUpdate(ctx))
            .put("engine", TvStore.engine(ctx)).put("ua", TvStore.uaMode(ctx)).put("buffer", TvStore.buffer(ctx))
            .put("autoplay", TvStore.autoPlay(ctx)).put("clock", TvStore.showClock(ctx))
            .toString()
    }

    /**
     * Enregistre les réglages reçus ; si la source change, recharge la liste et ne garde la
     * nouvelle source que si elle a donné des chaînes. Une adresse laissée masquée ou un mot de
     * passe vide gardent la valeur enregistrée.
     */
    fun webSet(ctx: Context, json: String): String {
        val o = try { JSONObject(json) } catch (_: Exception) { throw WebError(400, L.t("Données invalides")) }
        if (o.has("engine")) TvStore.setEngine(ctx, o.optInt("engine").coerceIn(TvStore.ENGINE_MEDIA3, TvStore.ENGINE_ANDROID))
        if (o.has("ua")) TvStore.setUaMode(ctx, o.optInt("ua").coerceIn(TvStore.UA_VLC, TvStore.UA_MEDIA3))
        if (o.has("buffer")) TvStore.setBuffer(ctx, o.optInt("buffer").coerceIn(TvStore.BUFFER_FAST, TvStore.BUFFER_SAFE))
        if (o.has("autoplay")) TvStore.setAutoPlay(ctx, o.optBoolean("autoplay"))
        if (o.has("clock")) TvStore.setShowClock(ctx, o.optBoolean("clock"))
        val so = o.optJSONObject("source") ?: return msg(L.t("Réglages enregistrés"))
        val old = TvStore.source(ctx)
        fun keep(v: String, cur: String) = v.trim().let { if (it == maskUrl(cur)) cur else it }
        val s = TvSource(
            type = so.optInt("type", old.type).coerceIn(TvSource.NONE, TvSource.FILE),
            m3uUrl = keep(so.optString("m3uUrl", maskUrl(old.m3uUrl)), old.m3uUrl),
            server = keep(so.optString("server", maskUrl(old.server)), old.server),
            user = so.optString("user", old.user).trim(),
            pass = so.optString("pass").ifEmpty { old.pass },
            useTs = so.optBoolean("useTs", old.useTs),
        )
        if (s.toJson().toString() == old.toJson().toString()) return msg(L.t("Réglages enregistrés"))
        if (s.type == TvSource.NONE) {
            TvStore.saveSource(ctx, s)
            TvStore.clear(ctx)
            return msg(L.t("Source TV retirée"))
        }
        return load(ctx, s)
    }

    /** Garde un texte M3U comme source « fichier » et charge ses chaînes. */
    fun webUpload(ctx: Context, text: String): String {
        val t = text.removePrefix("\uFEFF").trimStart()
        if (!t.startsWith("#EXTM3U", true) && !t.contains("#EXTINF", true))
            throw WebError(400, L.t("Ce fichier n'est pas une liste M3U"))
        TvStore.playlistFile(ctx).writeText(t)
        return load(ctx, TvStore.source(ctx).apply { type = TvSource.FILE })
    }

    private fun load(ctx: Context, s: TvSource): String {
        val n = try { TvStore.refresh(ctx, s) } catch (e: Exception) {
            Diag.log("TV — liste non chargée : " + Diag.redact(e.message ?: e.javaClass.simpleName))
            throw WebError(400, L.f("Liste non chargée : %s", L.t(e.message ?: e.javaClass.simpleName)))
        }
        TvStore.saveSource(ctx, s)
        return msg(L.f("%d chaîne(s) chargée(s)", n))
    }

    private fun msg(m: String) = JSONObject().put("ok", true).put("message", m).toString()

    /**
     * Cache les identifiants d'une adresse : `user:pass@`, les valeurs `username=`, `password=`,
     * `token=` (et leurs variantes courtes) et les segments `/live/user/pass/`.
     */
    fun maskUrl(url: String): String = url
        .replace(Regex("""(://)[^/@\s]+@"""), "$1***@")
        .replace(Regex("""([?&](?:username|user|password|pass|pwd|token)=)[^&#\s]+""", RegexOption.IGNORE_CASE), "$1***")
        .replace(Regex("""/(live|movie|series|timeshift)/[^/\s]+/[^/\s]+/"""), "/$1/***/***/")

    /** Lignes du diagnostic : source, chaînes, formats de la box, zapping, lecteur. */
    fun diagLines(ctx: Context): List<String> {
        val s = TvStore.source(ctx)
        val at = TvStore.lastUpdate(ctx)
        val engine = if (TvStore.engine(ctx) == TvStore.ENGINE_ANDROID) "Android" else "Media3"
        val buffer = when (TvStore.buffer(ctx)) {
            TvStore.BUFFER_FAST -> L.t("rapide"); TvStore.BUFFER_SAFE -> L.t("sûre"); else -> L.t("normale")
        }
        return listOf(
            L.t("Source") + " : " + s.label() + (if (s.type == TvSource.M3U) " (" + maskUrl(s.m3uUrl) + ")" else ""),
            L.t("Chaînes") + " : " + TvStore.channels(ctx).size + " · " + (if (at == 0L) L.t("liste jamais chargée")
                else L.f("mise à jour le %s", SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(at)))),
        ) + MediaCaps.text(ctx) + listOf(
            ZapOpen.diagLine(ctx),
            L.t("Lecteur") + " : " + engine + " · " + L.t("réserve") + " " + buffer +
                " · " + L.t("lecture auto") + " " + (if (TvStore.autoPlay(ctx)) L.t("oui") else L.t("non")),
        )
    }
}
