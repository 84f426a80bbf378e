package com.pelvitra.camview

import android.content.Context
import com.pelvitra.camview.tv.TvStore
import com.pelvitra.camview.web.WebError
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Export / import de la configuration (caméras et réglages) en JSON. Les mots de passe des caméras
 * y sont en clair (la clé de chiffrement ne quitte pas la box) ; le PIN n'est pas exporté.
 */
object ConfigIO {
    fun export(ctx: Context): String {
        val s = AppSettings.load(ctx)
        val cams = JSONArray()
        CameraStore.load(ctx).forEach { cams.put(it.toJson()) }
        return JSONObject().put("app", "GraviCam+").put("version", 1)
            .put("settings", JSONObject().put("title", s.title).put("language", s.language)
                .put("webCode", s.webCode).put("streamMode", s.streamMode).put("videoEngine", s.videoEngine))
            .put("cameras", cams)
            .put("tv", TvStore.groupsJson(ctx))
            .toString(2)
    }

    /**
     * Retourne le message pour l'utilisateur ; lève WebError si le JSON est invalide.
     * [add] garde les caméras déjà là (une caméra dont l'identifiant existe reçoit un nouvel
     * identifiant) ; sinon la liste et les réglages sont remplacés par ceux du fichier.
     */
    fun import(ctx: Context, json: String, add: Boolean): String {
        val (root, cams) = try {
            val o = JSONObject(json)
            val a = o.getJSONArray("cameras")
            o to (0 until a.length()).map { Camera.fromJson(a.getJSONObject(it)) }
        } catch (_: Exception) {
            throw WebError(400, L.t("Fichier de configuration invalide"))
        }
        CameraStore.update(ctx) { list ->
            if (!add) list.clear()
            val ids = list.map { it.id }.toHashSet()
            cams.forEach { c -> list.add(if (ids.add(c.id)) c else c.copy(id = UUID.randomUUID().toString())) }
        }
        if (!add) {
            root.optJSONObject("settings")?.let { o ->
                val s = AppSettings.load(ctx)
                s.title = o.optString("title", s.title); s.language = o.optString("language", s.language)
                s.webCode = o.optBoolean("webCode", s.webCode); s.streamMode = o.optInt("streamMode", s.streamMode)
                s.videoEngine = o.optInt("videoEngine", s.videoEngine)
                s.save(ctx)
            }
            root.optJSONObject("tv")?.let { TvStore.applyGroupsJson(ctx, it) }
        }
        return L.f("%d caméra(s) importée(s)", cams.size)
    }
}
