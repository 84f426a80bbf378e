/*
 * Talks to an Xtream Codes panel's player_api.php to validate an account, list live channels with
 * direct stream links, and fetch programme guide entries. Every request goes through api(), which
 * appends URL-encoded credentials to base and parses the UTF-8 body as JSON. The public methods
 * then pick fields out of the loosely typed maps and lists that come back. Guide entries become
 * Programme objects in parseListings or parseShort, which decode titles and descriptions with
 * b64d.
 */
package com.pelvitra.camview.tv

import com.pelvitra.camview.events.Http
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.HashSet
import java.util.Locale

/**
 * Panel "Xtream Codes" (chaines + EPG). Les liens pointent directement le
 * flux du prestataire.
 */
class Xtream(server: String, val user: String, val pass: String,
             val useTs: Boolean = false) {
    val base = server.trim().trimEnd('/').let {
        if (it.contains("://")) it else "http://$it"
    }

    private fun api(extra: String): Any? {
        // extra is appended after the password, so it must begin with "&" or be empty.
        val url = "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}$extra"
        return Json.parse(String(Http.get(url, "", "",
            40 * 1024 * 1024, TvUa.value), Charsets.UTF_8))
    }

    /** null si OK, sinon un message humain. */
    fun check(): String? {
        // The checks run in order, and the first missing or wrong piece decides the message.
        val root = api("") as? Map<*, *> ?: return "réponse invalide du serveur"
        val info = root["user_info"] as? Map<*, *> ?: return "compte inconnu"
        if (info["auth"].int() != 1) return "identifiant ou mot de passe refusé"
        val status = info["status"].str()
        // An empty status is accepted, and the comparison ignores case, so "active" passes while
        // "Expired" returns "abonnement : Expired".
        if (status.isNotEmpty() && !status.equals("Active", true))
            return "abonnement : $status"
        return null
    }

    /** Chaines du panel, liens directs. Numerotees dans l'ordre recu si le panel n'en donne aucun numero. */
    fun channels(): List<Channel> {
        // Maps category id to name for Channel.group; if this request fails, channels are still
        // built with an empty group.
        val cats = HashMap<String, String>()
        (api("&action=get_live_categories") as? List<*>)?.forEach { c ->
            val m = c as? Map<*, *> ?: return@forEach
            cats[m["category_id"].str()] = m["category_name"].str()
        }
        val streams = api("&action=get_live_streams") as? List<*> ?: return emptyList()
        val out = ArrayList<Channel>()
        for (s in streams) {
            val m = s as? Map<*, *> ?: continue
            val sid = m["stream_id"].int()
            // Entries whose stream_id reads as 0 have no usable link and are skipped.
            if (sid == 0) continue
            val u = "$base/live/${enc(user)}/${enc(pass)}/$sid"
            // Both containers are offered, with the one chosen by useTs first.
            val raw = if (useTs) listOf("$u.ts", "$u.m3u8") else listOf("$u.m3u8", "$u.ts")
            out.add(Channel(
                id = "x:$sid",
                name = m["name"].str().trim(),
                urls = raw,
                logo = m["stream_icon"].str(),
                group = cats[m["category_id"].str()] ?: "",
                streamId = sid,
                num = m["num"].int()
            ))
        }
        // Renumbering happens only when no channel has a number, so three unnumbered channels
        // become 1, 2, 3; a single numbered one leaves the others at 0.
        if (out.all { it.num == 0 }) out.forEachIndexed { i, ch -> ch.num = i + 1 }
        return out
    }

    /** EPG court d'une chaine (titres/descriptions en base64 -> decodes). */
    fun shortEpg(streamId: Int): List<Programme> {
        // The panel is asked for at most three entries, and parseShort then drops those already
        // finished.
        val root = api("&action=get_short_epg&stream_id=$streamId&limit=3") as? Map<*, *>
            ?: return emptyList()
        return parseShort(root)
    }

    /** EPG complet de la chaine (get_simple_data_table). */
    fun fullEpg(streamId: Int): List<Programme> {
        val root = api("&action=get_simple_data_table&stream_id=$streamId") as? Map<*, *>
            ?: return emptyList()
        val list = root["epg_listings"] as? List<*> ?: return emptyList()
        return parseListings(list)
    }

    companion object {
        /**
         * URLEncoder writes spaces as "+", which means a literal plus in a path, so they become
         * %20; real plus signs are already %2B.
         */
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /** Bloc epg_listings -> programmes : sans debut ignores, fin = debut
         *  si absente ou anterieure, tri par debut, dedupe sur le debut. */
        fun parseListings(list: List<*>): List<Programme> {
            fun textOf(v: Any?): String {
                val s = v.str()
                return try { b64d(s).toString(Charsets.UTF_8) } catch (_: Exception) { s }
            }

            // A fresh UTC formatter is built per call, so none is shared between calls.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }
            // Timestamps are in seconds, so "120" gives 120000 ms; otherwise the text date is
            // parsed, and 0 marks failure.
            val out = list.mapNotNull { it as? Map<*, *> }.mapNotNull { m ->
                val start = m["start_timestamp"].str().toLongOrNull()?.let { it * 1000 }
                    ?: runCatching { fmt.parse(m["start"].str())!!.time }.getOrDefault(0L)
                val stop = m["stop_timestamp"].str().toLongOrNull()?.let { it * 1000 }
                    ?: runCatching { fmt.parse(m["end"].str())!!.time }.getOrDefault(0L)
                // Entries without a start are dropped, and an end not after the start is clamped
                // to the start.
                if (start <= 0) null
                else Programme(textOf(m["title"]).trim(), start,
                               if (stop > start) stop else start,
                               textOf(m["description"]).trim())
            }.sortedBy { it.start }
            // The sort is stable, so among entries with equal starts the first in panel order is
            // kept.
            val seen = HashSet<Long>()
            return out.filter { seen.add(it.start) }
        }

        /** Reponse courte du panel (titres/descriptions en base64) : garde les
         *  emissions en cours / a venir a l'instant now, triees par debut. */
        fun parseShort(r: Map<*, *>, now: Long = System.currentTimeMillis()): List<Programme> {
            val list = r["epg_listings"] as? List<*> ?: return emptyList()
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }
            // Unlike parseListings, entries with start 0 are kept, and an end of 0 counts as still
            // running rather than finished.
            return list.mapNotNull { it as? Map<*, *> }
                .map { e ->
                    Programme(
                        title = try { b64d(e["title"].str()).toString(Charsets.UTF_8).trim() }
                                catch (_: Exception) { e["title"].str().trim() },
                        start = e["start_timestamp"].str().toLongOrNull()?.let { it * 1000 }
                                ?: runCatching { fmt.parse(e["start"].str())!!.time }.getOrDefault(0L),
                        end = e["stop_timestamp"].str().toLongOrNull()?.let { it * 1000 }
                                ?: runCatching { fmt.parse(e["end"].str())!!.time }.getOrDefault(0L),
                        desc = try { b64d(e["description"].str()).toString(Charsets.UTF_8).trim() }
                                catch (_: Exception) { e["description"].str().trim() })
                }
                .filter { it.end == 0L || it.end > now }
                .sortedBy { it.start }
        }

        /** Decodage base64 qui ignore tout caractere hors alphabet
         *  (espaces, padding). */
        fun b64d(s: String): ByteArray {
            // Only the standard alphabet is used, so padding "=", whitespace and the URL-safe "-"
            // and "_" are skipped.
            val tab = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            val out = java.io.ByteArrayOutputStream()
            var buf = 0; var bits = 0
            for (c in s) {
                val v = tab.indexOf(c)
                if (v < 0) continue
                // Each character adds six bits; once eight are pending, the top eight are written.
                // Example: values 19 then 16 give buf 1232 and bits 12, so byte (1232 shr 4) and
                // 0xFF = 77 is written and four bits remain unused.
                buf = (buf shl 6) or v; bits += 6
                if (bits >= 8) { bits -= 8; out.write((buf shr bits) and 0xFF) }
            }
            return out.toByteArray()
        }
    }
}
