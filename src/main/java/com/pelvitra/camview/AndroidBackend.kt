/*
 * Serves the web server's data for the Android app. It returns the dashboard and simple pages with
 * the Arabic and English dictionaries built in, and passes any other JSON or binary route to
 * DashboardApi. It also handles PIN checks, cameras, gallery photos, the logo, TV settings and
 * Telegram settings. Settings, the camera list and the alert preferences are reloaded from storage
 * on each call, not cached, so a change made elsewhere shows up on the next request. Errors reach
 * the client as WebError with an HTTP status and a French message. Changes that succeed answer
 * with the JSON envelope built by msg.
 */
package com.pelvitra.camview

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import com.pelvitra.camview.events.AlertPrefs
import com.pelvitra.camview.web.DashboardApi
import com.pelvitra.camview.web.WebBackend
import com.pelvitra.camview.web.WebError
import com.pelvitra.camview.web.WebHost
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Ressources concrètes de l'app Android pour le serveur web (dashboard + web simple). */
class AndroidBackend(private val ctx: Context) : WebBackend {

    /**
     * Single DashboardApi shared by extra and binary for every route this class doesn't answer
     * itself.
     */
    private val api = DashboardApi(ctx)

    // Lit la page brute et y injecte les dictionnaires arabe et anglais en JSON.
    private fun raw(id: Int): String {
        // The placeholders are replaced as literal text, comment and empty braces included. If a
        // page lacks that exact text, it is sent without that dictionary.
        val text = ctx.resources.openRawResource(id).bufferedReader().use { it.readText() }
        val ar = JSONObject()
        for ((k, v) in ArTv.map) ar.put(k, v)
        val en = JSONObject()
        for ((k, v) in EnTv.map) en.put(k, v)
        return text.replace("/*AR_JSON*/{}", ar.toString())
            .replace("/*EN_JSON*/{}", en.toString())
    }

    override fun page(): String = raw(R.raw.dashboard)
    override fun simplePage(): String = raw(R.raw.web)

    override fun extra(method: String, path: String, q: Map<String, String>, body: String) =
        api.json(method, path, q, body)

    override fun binary(path: String, q: Map<String, String>) = api.binary(path, q)

    override fun info(): String = JSONObject()
        .put("name", AppSettings.load(ctx).title)
        .put("pinRequired", pinRequired())
        .put("hasPin", AppSettings.load(ctx).pinHash.isNotEmpty())
        .put("lang", AppSettings.load(ctx).language)
        .put("count", CameraStore.load(ctx).size).toString()

    /**
     * With no share session open, a PIN is always required. During a share session, webCode
     * decides. For example, shareOpen=true and webCode=false means open access.
     */
    override fun pinRequired(): Boolean =
        !WebHost.shareOpen || AppSettings.load(ctx).webCode

    override fun checkPin(pin: String?): Boolean {
        if (!pinRequired()) return true
        if (pin.isNullOrEmpty()) return false
        // A stored PIN hash takes precedence, and the session code is only tried when no PIN is
        // set.
        if (AppSettings.load(ctx).pinHash.isNotEmpty()) return Lock.check(ctx, pin)
        // Sinon, accès protégé par le code de la séance de partage.
        val session = WebHost.sessionCode
        // Re-checking shareOpen matters here. With no PIN hash and no open share session, every
        // PIN is rejected, because the session code alone never grants access.
        return session.isNotEmpty() && WebHost.shareOpen && pin == session
    }

    override fun exportConfig(): String = ConfigIO.export(ctx)

    override fun importConfig(json: String, add: Boolean) = msg(ConfigIO.import(ctx, json, add))

    override fun addCamera(json: String): String {
        // Malformed JSON becomes a 400 instead of an uncaught parse exception.
        val o = try { JSONObject(json) } catch (_: Exception) { throw WebError(400, "Données invalides") }
        // valueOf throws on an unknown or missing brand name, so any such value falls back to
        // CUSTOM.
        val brand = runCatching { Brand.valueOf(o.optString("brand")) }.getOrDefault(Brand.CUSTOM)
        val cam = Camera(
            name = o.optString("name").trim().ifEmpty { "Caméra" },
            brand = brand,
            host = o.optString("host").trim(),
            port = o.optInt("port", 554),
            username = o.optString("username").trim(),
            password = o.optString("password"),
            channel = o.optInt("channel", 1).coerceAtLeast(1),
            customUrl = o.optString("customUrl").trim(),
            customSubUrl = o.optString("customSubUrl").trim(),
            httpPort = o.optInt("httpPort", 80),
            zone = o.optString("zone").trim(),
        )
        if (brand.usesCustomUrl && !cam.customUrl.startsWith("rtsp://", ignoreCase = true)) {
            throw WebError(400, "Entrez une URL qui commence par rtsp://")
        }
        if (!brand.usesCustomUrl && cam.host.isEmpty()) {
            throw WebError(400, "Entrez l'adresse IP")
        }
        // Values outside 1..64 are clamped: 0 becomes 1 and 100 becomes 64.
        val count = o.optInt("count", 1).coerceIn(1, 64)
        // Plusieurs canaux consécutifs pour un enregistreur, sinon une seule caméra.
        CameraStore.update(ctx) { list ->
            if (count > 1 && !brand.usesCustomUrl) {
                // Example: channel 3 with count 4 adds channels 3, 4, 5 and 6, named "<name> 3" to
                // "<name> 6", each with a fresh UUID.
                for (i in 0 until count) {
                    list.add(
                        cam.copy(
                            id = UUID.randomUUID().toString(),
                            name = "${cam.name} ${cam.channel + i}",
                            channel = cam.channel + i,
                        )
                    )
                }
            } else {
                list.add(cam)
            }
        }
        // Repeats the branch condition used in update, so the message matches what was actually
        // added.
        val name = if (count > 1 && !brand.usesCustomUrl) "$count canaux ajoutés" else "« ${cam.name} » ajoutée"
        return msg(name)
    }

    override fun deleteCamera(id: String): String {
        // The existence check comes first so that an unknown id answers 404 before remove is
        // called.
        if (CameraStore.load(ctx).none { it.id == id }) throw WebError(404, "Caméra introuvable")
        CameraStore.remove(ctx, id)
        return msg("Caméra supprimée")
    }

    // --- Téléphone : Galerie (photos) -----

    override fun listCaptures(): String {
        val arr = JSONArray()
        // Only the first 200 entries in the order Captures.list returns are sent. Size is the file
        // length in bytes.
        Captures.list(ctx).take(200).forEach { f ->
            arr.put(JSONObject().put("name", f.name).put("title", Captures.title(f)).put("size", f.length()))
        }
        return JSONObject().put("captures", arr).toString()
    }

    override fun capture(name: String): ByteArray? = Captures.byName(ctx, name)?.readBytes()

    override fun deleteCapture(name: String): String {
        val f = Captures.byName(ctx, name) ?: throw WebError(404, "Photo introuvable")
        f.delete()
        return msg("Photo supprimée")
    }

    // --- Logo du dashboard -----

    override fun setLogo(base64: String): String {
        // Surrounding whitespace is trimmed before decoding. Malformed Base64 throws, which is
        // turned into a 400.
        val bytes = try { Base64.decode(base64.trim(), Base64.DEFAULT) }
        catch (_: Exception) { throw WebError(400, "Image invalide") }
        // Valide l'image.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw WebError(400, "Image illisible")
        // Bytes are written only after BitmapFactory produced a bitmap. They are stored as
        // received, not re-encoded, and replace any previous logo.
        AppSettings.logoFile(ctx).writeBytes(bytes)
        return msg("Logo enregistré")
    }

    override fun deleteLogo(): String {
        // File.delete's result isn't checked, so deleting a missing logo still reports success.
        AppSettings.logoFile(ctx).delete()
        return msg("Logo supprimé")
    }

    /**
     * The TV routes pass their input straight to TvSetup and return its result unchanged.
     */
    override fun tvGet() = TvSetup.webGet(ctx)
    override fun tvSet(json: String) = TvSetup.webSet(ctx, json)
    override fun tvUpload(text: String) = TvSetup.webUpload(ctx, text)

    override fun tgGet(): String {
        val prefs = AlertPrefs.load(ctx)
        return JSONObject()
            .put("linked", prefs.telegramReady)
            .put("chat", prefs.tgChatName)
            .put("mode", prefs.tgMode)
            .put("away", prefs.away)
            .toString()
    }

    override fun tgSet(json: String): String {
        val o = try { JSONObject(json) } catch (_: Exception) {
            throw WebError(400, "Données invalides")
        }
        val prefs = AlertPrefs.load(ctx)
        // Mode is changed and saved only when the key is present. Out-of-range values are clamped
        // (5 becomes 2), and a non-numeric value keeps the current mode.
        if (o.has("mode")) {
            prefs.tgMode = o.optInt("mode", prefs.tgMode).coerceIn(0, 2)
            prefs.save(ctx)
        }
        val token = o.optString("token").trim()
        // The mode is saved before linking, so it stays saved even if linking with the token
        // fails.
        if (token.isEmpty()) return msg("Réglage enregistré")
        return try {
            // The text returned by linkBlocking becomes the message. Any exception becomes a 400
            // carrying its message.
            msg(TelegramSetup.linkBlocking(ctx, token))
        } catch (e: Exception) {
            throw WebError(400, e.message ?: "Erreur")
        }
    }

    /**
     * Common success envelope: {"ok":true,"message":m}.
     */
    private fun msg(m: String) = JSONObject().put("ok", true).put("message", m).toString()
}
