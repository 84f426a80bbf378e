/*
 * Turns playlist text into channels in one pass. An #EXTINF line and any #EXTGRP group are held
 * until the next non-comment line, which becomes a channel with that URL, and then both are
 * cleared. Channels are then numbered from 1 in file order.
 */
package com.pelvitra.camview.tv

/** Minimal M3U parser for IPTV playlists (#EXTINF blocks). */
object M3u {

    private val ATTR = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(text: String): List<Channel> {
        val out = mutableListOf<Channel>()
        var name: String? = null
        var group = ""
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            if (line.startsWith("#EXTINF", true)) {
                // The whole line is kept and parsed only when its URL arrives, and a second
                // #EXTINF before any URL replaces it.
                name = line
                group = ""
            } else if (line.startsWith("#EXTGRP:", true)) {
                group = line.substring(8).trim()
            } else if (line.startsWith("#EXTVLCOPT:http-user-agent=", true)) {
                line.substringAfter("=").trim()
            } else if (!line.startsWith("#")) {
                // a URL line: take the most recent EXTINF's attributes + title
                val info = name ?: "#EXTINF:-1,${line.substringAfterLast('/')}"
                val attrs = HashMap<String, String>()
                // the title starts after the first comma following the last quote
                val quote = info.lastIndexOf('"')
                // For #EXTINF:-1 tvg-name="A,B",News the last quote sits after B, so the comma
                // search skips the comma inside the value and the title is News.
                val comma = info.indexOf(',', if (quote > 0) quote else 0)
                val header = if (comma >= 0) info.substring(0, comma) else info
                ATTR.findAll(header).forEach { attrs[it.groupValues[1].lowercase()] = it.groupValues[2] }
                val title = if (comma >= 0) info.substring(comma + 1).trim() else ""
                val chName = title.ifEmpty { attrs["tvg-name"] ?: line.substringAfterLast('/') }
                // A non-blank group-title attribute wins over #EXTGRP.
                val g = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: group
                // The id joins the hex hashes of the URL and the name, so the same pair always
                // gives the same id.
                out += Channel(
                    id = "m:${Integer.toHexString(line.hashCode())}${Integer.toHexString(chName.hashCode())}",
                    name = chName,
                    urls = listOf(line),
                    logo = attrs["tvg-logo"].orEmpty(),
                    group = g.trim(),
                )
                name = null; group = ""
            }
        }
        // number channels in order
        out.forEachIndexed { i, ch -> ch.num = i + 1 }
        return out
    }
}
