package com.pelvitra.camview.lic

import android.content.Context
import android.provider.Settings
import com.pelvitra.camview.Diag
import com.pelvitra.camview.Edition
import com.pelvitra.camview.L
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.TimeZone

/**
 * Licence de cette box (ticket GC1- signé).
 *
 * Forme du ticket : `GC1-` puis, en base32 (RFC 4648, A-Z et 2-7, sans `=`), les octets
 *   `[n][charge utile : n octets UTF-8][signature ECDSA P-256 / SHA-256, DER]`
 * où la charge utile est le texte `box;caméras;tv;fin` :
 *   - `box` : code de la box visée ([deviceCode], sans tiret) ;
 *   - `caméras` : nombre de caméras permises ;
 *   - `tv` : 1 si la TV est comprise (« plus »), sinon 0 ;
 *   - `fin` : 0 pour une licence à vie, sinon le dernier jour valable (jours depuis le 01/01/1970).
 * La signature porte sur la charge utile seule et se vérifie avec [Edition.TICKET_PUB] ; seul
 * l'éditeur détient la clé privée. Les tirets, espaces et la casse sont ignorés à la saisie.
 */
object License {
    private const val PREFS = "lic"          // même fichier que l'essai : Access.testReset l'efface
    private const val KEY = "ticket"
    private const val DAY = 86_400_000L

    /** Jour local de [t] (jours depuis le 01/01/1970). */
    private fun day(t: Long) = Math.floorDiv(t + TimeZone.getDefault().getOffset(t), DAY)

    class Info(val cams: Int, val plus: Boolean, val lifetime: Boolean, val endDay: Long) {
        /** Jours restants jusqu'au dernier jour compris (0 le jour même) ; -1 pour une licence à vie. */
        fun daysLeft(now: Long): Int = if (lifetime) -1 else (endDay - day(now)).toInt()
        /** Date de fin (jj/MM/aaaa), null pour une licence à vie. */
        fun endLabel(): String? = if (lifetime) null else
            java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.FRANCE)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(java.util.Date(endDay * DAY))
        fun expired(now: Long): Boolean = !lifetime && day(now) > endDay
    }

    /** Ticket lu : la box visée, la licence, la charge utile signée et sa signature. */
    private class Ticket(val box: String, val info: Info, val payload: ByteArray, val sig: ByteArray)

    @Volatile private var app: Context? = null
    /** Dernier ticket vérifié (texte stocké → licence), pour ne pas revérifier à chaque écran. */
    @Volatile private var memo: Pair<String, Info?>? = null

    /**
     * Code de cette box : 8 caractères base32 tirés de l'ANDROID_ID (à défaut, d'un identifiant
     * tiré au hasard et gardé une fois pour toutes), stable pour l'installation.
     */
    fun deviceCode(ctx: Context): String {
        val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotEmpty() } ?: run {
            val sp = ctx.getSharedPreferences("lic_box", Context.MODE_PRIVATE)
            sp.getString("id", null) ?: java.util.UUID.randomUUID().toString()
                .also { sp.edit().putString("id", it).apply() }
        }
        return b32(MessageDigest.getInstance("SHA-256").digest("gc:$id".toByteArray())).take(8)
    }

    /** Active [code] sur cette box : null si c'est fait, sinon la raison du refus. */
    fun activate(ctx: Context, code: String): String? {
        val raw = norm(code)
        val me = deviceCode(ctx)
        val err = check(raw, me)
        if (err != null) { Diag.log("Licence : code refusé ($err)"); return err }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, raw).apply()
        app = ctx.applicationContext; memo = null
        Diag.log("Licence : activée (${label(ctx)})")
        return null
    }

    /** Raison du refus de [raw] pour la box [me], ou null s'il est valable. La box visée se lit
     *  avant la signature pour dire « autre box » ; rien n'est accepté sans signature valable. */
    private fun check(raw: String, me: String): String? {
        val t = parse(raw) ?: return L.t("Code mal formé : il commence par GC1- et doit être recopié en entier.")
        if (t.box != me) return L.f("Ce code est pour une autre box (%s), pas pour celle-ci (%s).", dash(t.box), dash(me))
        if (!verify(t.payload, t.sig)) return L.t("Signature non valable : ce code n'a pas été émis pour cette application.")
        if (t.info.expired(Access.testNow ?: System.currentTimeMillis()))
            return L.f("Ce code a expiré le %s.", t.info.endLabel())
        return null
    }

    /** La licence stockée et vérifiée (signature, box), même expirée ; null sans licence. */
    fun current(ctx: Context): Info? {
        val raw = stored(ctx) ?: return null
        memo?.let { if (it.first == raw) return it.second }
        val t = parse(raw)
        val info = t?.takeIf { it.box == deviceCode(ctx) && verify(it.payload, it.sig) }?.info
        memo = raw to info
        return info
    }

    /** Le code stocké tel quel (normalisé), ou null. */
    fun stored(ctx: Context): String? {
        app = ctx.applicationContext
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
    }

    fun label(ctx: Context): String {
        val i = current(ctx) ?: return L.t("aucune licence")
        return L.t(if (i.lifetime) "à vie" else "1 an") + " · " + L.f("%d caméras", i.cams) +
            " · " + L.t(if (i.plus) "TV comprise" else "sans TV") +
            (i.endLabel()?.let { " · " + L.f("jusqu'au %s", it) } ?: "")
    }

    /** Efface la licence stockée (outil de test). */
    fun testReset() {
        app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.remove(KEY)?.apply()
        memo = null
    }

    private fun norm(code: String) = code.filterNot { it == '-' || it.isWhitespace() }.uppercase()
    private fun dash(c: String) = if (c.length > 4) c.substring(0, 4) + "-" + c.substring(4) else c

    /** Découpe le ticket normalisé ; null s'il est mal formé. */
    private fun parse(raw: String): Ticket? {
        if (!raw.startsWith("GC1")) return null
        val b = unb32(raw.substring(3)) ?: return null
        val n = if (b.isEmpty()) return null else b[0].toInt() and 0xFF
        if (b.size < 1 + n + 8) return null
        val payload = b.copyOfRange(1, 1 + n)
        val f = String(payload, Charsets.UTF_8).split(';')
        if (f.size != 4 || f[0].isEmpty()) return null
        val cams = f[1].toIntOrNull() ?: return null
        val end = f[3].toLongOrNull() ?: return null
        if (cams < 0 || end < 0 || f[2] !in setOf("0", "1")) return null
        return Ticket(f[0], Info(cams, f[2] == "1", end == 0L, end), payload, b.copyOfRange(1 + n, b.size))
    }

    private fun verify(payload: ByteArray, sig: ByteArray): Boolean = try {
        val hex = Edition.TICKET_PUB
        val spki = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(payload); verify(sig) }
    } catch (_: Exception) { false }   // signature DER illisible : non valable

    private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    private fun b32(b: ByteArray): String {
        val sb = StringBuilder(); var acc = 0; var bits = 0
        for (x in b) {
            acc = (acc shl 8) or (x.toInt() and 0xFF); bits += 8
            while (bits >= 5) { bits -= 5; sb.append(B32[(acc shr bits) and 31]) }
        }
        if (bits > 0) sb.append(B32[(acc shl (5 - bits)) and 31])
        return sb.toString()
    }

    /** Base32 sans `=` → octets ; null sur un caractère hors alphabet. */
    private fun unb32(s: String): ByteArray? {
        val out = java.io.ByteArrayOutputStream(); var acc = 0; var bits = 0
        for (c in s.trimEnd('=')) {
            val v = B32.indexOf(c); if (v < 0) return null
            acc = (acc shl 5) or v; bits += 5
            if (bits >= 8) { bits -= 8; out.write((acc shr bits) and 0xFF) }
        }
        return out.toByteArray()
    }
}
