/*
 * STAND-IN — remplaçant local de l'API Bot de Telegram (api.telegram.org), pour les essais et les
 * lancements sur cette machine. Ce n'est pas Telegram : un petit serveur HTTP (web.MiniHttp) qui
 * répond à getMe, getUpdates, sendMessage et sendDocument à partir de son seul état : les bots
 * créés par newBot() et les messages que userWrites() lui fait recevoir. Un jeton inconnu reçoit
 * 401 dans la forme d'erreur de Telegram. On y pointe l'appli avec `Telegram.apiBase = start()`.
 */
package telegram.stub

import com.pelvitra.camview.web.MiniHttp
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.util.UUID

class TelegramStub {
    /** Un envoi reçu d'un bot (message ou document). */
    class Sent(val chatId: String, val method: String, val text: String, val fileName: String, val bytes: ByteArray)

    private class Bot(val id: Long, val username: String) {
        val updates = ArrayList<JSONObject>()
        val chats = HashMap<String, JSONObject>()
        val sent = ArrayList<Sent>()
        var nextUpdate = 1
        var nextMessage = 1
    }

    private val bots = HashMap<String, Bot>()
    private val http = MiniHttp { handle(it) }

    /** Démarre sur [port] (0 = libre) ; retourne l'adresse de base à donner à l'appli. */
    fun start(port: Int = 0) = "http://127.0.0.1:" + http.start(port)
    fun stop() = http.stop()

    /** Crée un bot, comme BotFather ; retourne son jeton. */
    @Synchronized fun newBot(username: String): String {
        val id = (bots.size + 1000L)
        val token = "$id:" + UUID.randomUUID().toString().replace("-", "")
        bots[token] = Bot(id, username)
        return token
    }

    /** Un utilisateur écrit au bot : la conversation existe et getUpdates le rapporte. */
    @Synchronized fun userWrites(token: String, chatId: Long, firstName: String, text: String) {
        val bot = bots.getValue(token)
        val chat = JSONObject().put("id", chatId).put("type", "private").put("first_name", firstName)
        bot.chats[chatId.toString()] = chat
        bot.updates.add(JSONObject().put("update_id", bot.nextUpdate++).put("message", JSONObject()
            .put("message_id", bot.nextMessage++).put("date", System.currentTimeMillis() / 1000)
            .put("from", JSONObject().put("id", chatId).put("is_bot", false).put("first_name", firstName))
            .put("chat", chat).put("text", text)))
    }

    /** Ce que le bot a envoyé, dans l'ordre. */
    @Synchronized fun sent(token: String): List<Sent> = bots[token]?.sent?.toList().orEmpty()

    @Synchronized private fun handle(r: MiniHttp.Request): MiniHttp.Response {
        val m = Regex("^/bot([^/]+)/(\\w+)$").find(r.path)
            ?: return err(404, "Not Found")
        val bot = bots[m.groupValues[1]] ?: return err(401, "Unauthorized")
        val p = params(r)
        return when (m.groupValues[2]) {
            "getMe" -> ok(JSONObject().put("id", bot.id).put("is_bot", true)
                .put("first_name", bot.username).put("username", bot.username))
            "getUpdates" -> {
                // offset confirme les mises à jour qui le précèdent (elles sont oubliées).
                p["offset"]?.toIntOrNull()?.let { o -> bot.updates.removeAll { it.getInt("update_id") < o } }
                ok(JSONArray(bot.updates))
            }
            "sendMessage", "sendDocument" -> {
                val chat = bot.chats[p["chat_id"] ?: ""] ?: return err(400, "Bad Request: chat not found")
                val doc = m.groupValues[2] == "sendDocument"
                if (doc && files(r)["document"] == null) return err(400, "Bad Request: there is no document in the request")
                if (!doc && p["text"].isNullOrEmpty()) return err(400, "Bad Request: message text is empty")
                val file = files(r)["document"]
                bot.sent.add(Sent(chat.get("id").toString(), m.groupValues[2], p[if (doc) "caption" else "text"] ?: "",
                    file?.first ?: "", file?.second ?: ByteArray(0)))
                val msg = JSONObject().put("message_id", bot.nextMessage++).put("chat", chat)
                    .put("date", System.currentTimeMillis() / 1000)
                if (doc) msg.put("document", JSONObject().put("file_name", file!!.first).put("file_size", file.second.size))
                else msg.put("text", p["text"])
                ok(msg)
            }
            else -> err(404, "Not Found: method not found")
        }
    }

    private fun ok(result: Any) = MiniHttp.Response(200, "application/json",
        JSONObject().put("ok", true).put("result", result).toString())

    private fun err(code: Int, d: String) = MiniHttp.Response(code, "application/json",
        JSONObject().put("ok", false).put("error_code", code).put("description", d).toString())

    /** Champs de la requête : adresse, formulaire, JSON ou parties texte d'un multipart. */
    private fun params(r: MiniHttp.Request): Map<String, String> {
        val out = HashMap(r.query)
        val type = r.header("content-type").orEmpty()
        when {
            type.startsWith("application/x-www-form-urlencoded") -> out.putAll(MiniHttp.parseQuery(r.text))
            type.startsWith("application/json") -> JSONObject(r.text).let { o -> o.keys().forEach { out[it] = o.get(it).toString() } }
            type.startsWith("multipart/form-data") -> parts(r).forEach { (k, v) -> if (v.first == null) out[k] = String(v.second, Charsets.UTF_8) }
        }
        return out
    }

    private fun files(r: MiniHttp.Request) =
        parts(r).filterValues { it.first != null }.mapValues { it.value.first!! to it.value.second }

    /** Parties d'un multipart/form-data : nom → (nom de fichier ou null, contenu). */
    private fun parts(r: MiniHttp.Request): Map<String, Pair<String?, ByteArray>> {
        val type = r.header("content-type").orEmpty()
        if (!type.startsWith("multipart/form-data")) return emptyMap()
        val boundary = "--" + type.substringAfter("boundary=").trim('"')
        val all = String(r.body, Charsets.ISO_8859_1)
        val out = HashMap<String, Pair<String?, ByteArray>>()
        for (chunk in all.split(boundary).drop(1)) {
            if (chunk.startsWith("--")) break
            val head = chunk.substringBefore("\r\n\r\n")
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("""\bname="([^"]*)"""").find(head)?.groupValues?.get(1) ?: continue
            val file = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1)
            out[URLDecoder.decode(name, "UTF-8")] = file to content.toByteArray(Charsets.ISO_8859_1)
        }
        return out
    }
}
