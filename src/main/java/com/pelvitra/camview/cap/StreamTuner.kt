package com.pelvitra.camview.cap

import android.content.Context
import android.net.Uri
import com.pelvitra.camview.Camera
import com.pelvitra.camview.CameraStore
import com.pelvitra.camview.DecoderBudget
import com.pelvitra.camview.DemoCam
import java.net.InetSocketAddress
import java.net.Socket

/** Réglage automatique des flux des caméras. */
object StreamTuner {
    class Result(val tuned: Int, val kept: Int, val failed: Int, val notes: List<String>)

    private const val PREFS = "streamtuner"
    /** Un flux principal 1080p porte environ 5 fois les pixels d'un sous-flux 576p : il compte pour 5 vidéos. */
    private const val MAIN_COST = 5

    /** Adresse et port à sonder : ceux de la caméra, ou de son URL RTSP (554 par défaut). */
    private fun address(c: Camera): Pair<String, Int>? =
        if (c.brand.usesCustomUrl) Uri.parse(c.customUrl).let { u -> u.host?.let { it to (if (u.port > 0) u.port else 554) } }
        else c.host.takeIf { it.isNotBlank() }?.let { it to c.port }

    /** Connexion TCP à la caméra : le temps mis en ms, null si elle ne répond pas. Jamais sur le fil principal. */
    fun probe(c: Camera, timeoutMs: Int = 2000): Long? {
        val (host, port) = address(c) ?: return null
        val t0 = System.nanoTime()
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            (System.nanoTime() - t0) / 1_000_000
        } catch (_: Exception) { null }
    }

    /** Sonde les caméras ensemble (un fil chacune) : id → temps en ms, null si injoignable. */
    fun probeEach(cams: List<Camera>): Map<String, Long?> {
        val out = java.util.concurrent.ConcurrentHashMap<String, Long>()
        cams.map { c -> Thread { probe(c)?.let { out[c.id] = it } }.apply { start() } }.forEach { it.join() }
        return cams.associate { it.id to out[it.id] }
    }

    /**
     * Choisit le flux de chaque caméra active : le principal quand toutes les caméras
     * joignables tiennent en flux principal dans ce que la box décode (moins la case TV quand
     * elle est affichée), sinon le sous-flux. Une caméra à URL sans sous-flux garde le principal.
     * Le plan est gardé pour [status] ; les caméras injoignables gardent leur plan d'avant.
     */
    fun adapt(ctx: Context, wallEnabled: Boolean): Result {
        val cams = CameraStore.load(ctx).filter { it.enabled && !DemoCam.isDemo(it) }
        val budget = (DecoderBudget.max(ctx) - if (wallEnabled) 1 else 0).coerceAtLeast(1)
        val ms = probeEach(cams)
        val (up, down) = cams.partition { ms[it.id] != null }
        val main = up.size * MAIN_COST <= budget
        val notes = mutableListOf(
            "${up.size} caméra(s) pour $budget vidéo(s) à la fois" + (if (wallEnabled) " (case TV déduite)" else "") +
                " → " + if (main) "flux principal" else "sous-flux")
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ed = p.edit()
        var tuned = 0
        for (c in up) {
            val noSub = c.brand.usesCustomUrl && c.customSubUrl.isBlank()
            if (noSub && !main) notes += "${c.name} : pas de sous-flux, flux principal gardé"
            val want = if (main || noSub) "main" else "sub"
            if (p.getString("plan.${c.id}", null) != want) { tuned++; ed.putString("plan.${c.id}", want) }
        }
        down.forEach { c -> notes += "${c.name} : injoignable" + (address(c)?.let { " (${it.first}:${it.second})" } ?: "") }
        // Le plan des caméras retirées est oublié.
        val ids = cams.map { "plan.${it.id}" }.toSet()
        p.all.keys.filter { it.startsWith("plan.") && it !in ids }.forEach { ed.remove(it) }
        ed.putLong("at", System.currentTimeMillis()).putInt("tuned", tuned).putInt("kept", up.size - tuned)
            .putInt("failed", down.size).putInt("budget", budget).apply()
        return Result(tuned, up.size - tuned, down.size, notes)
    }

    /** Le dernier réglage : date, nombres et plan gardé ; "pas encore fait" sinon. */
    fun status(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val at = p.getLong("at", 0L)
        if (at == 0L) return "pas encore fait"
        val plan = p.all.filterKeys { it.startsWith("plan.") }.values
        return "le " + java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.FRANCE).format(java.util.Date(at)) +
            " : ${p.getInt("tuned", 0)} réglée(s), ${p.getInt("kept", 0)} inchangée(s), ${p.getInt("failed", 0)} injoignable(s)" +
            " · ${plan.count { it == "sub" }} en sous-flux, ${plan.count { it == "main" }} en flux principal" +
            " · ${p.getInt("budget", 0)} vidéo(s) à la fois"
    }
}
