package com.pelvitra.camview.tv

import android.content.Context
import com.pelvitra.camview.Diag
import java.util.Locale

/**
 * Choisit dynamiquement après combien de temps, une fois la chaîne précédente fermée, ouvrir
 * la suivante, en s'adaptant au fournisseur. On mesure le temps total de chaque cycle
 * fermer->rouvrir et on garde la valeur la plus rapide, en explorant de temps en temps les
 * autres valeurs (sans exploration, le réglage ne pourrait jamais apprendre). Statistiques
 * persistées dans les préférences.
 */
object ZapOpen {
    // Délais candidats (ms).
    val STEPS = longArrayOf(0, 150, 300, 600)
    const val EXPLORE_EVERY = 5  // 1 essai sur 5 sur une valeur non-maîtresse
    const val MIN_N = 3          // échantillons mini avant de faire confiance à une valeur
    const val MARGIN_MS = 100.0  // l'autre valeur doit être >100 ms plus rapide pour basculer
    const val CAP_MS = 5000L     // plafonne les mesures pour ne pas fausser la moyenne
    private const val KEY = "zapOpen"
    private const val PREF = "camview_tv"

    // Désactive la sauvegarde des statistiques (tests).
    @JvmStatic var testNoSave = false

    private val n = IntArray(STEPS.size)
    private val avg = DoubleArray(STEPS.size)
    private var cur = 0       // index de la valeur maître (la meilleure prouvée)
    private var count = 0
    private var rot = 0
    private var loaded = false

    @Synchronized private fun load(ctx: Context?) {
        if (loaded) return
        loaded = true
        val s = (try {
            ctx?.getSharedPreferences(PREF, Context.MODE_PRIVATE)?.getString(KEY, null)
        } catch (_: Exception) { null }) ?: return
        try {
            val p = s.split(';')
            cur = p[0].toInt().coerceIn(0, STEPS.size - 1)
            for (i in STEPS.indices) {
                val part = p.getOrNull(i + 1) ?: continue
                val kv = part.split(':'); n[i] = kv[0].toInt(); avg[i] = kv[1].toDouble()
            }
        } catch (_: Exception) { reset() }
    }

    @Synchronized private fun save(ctx: Context?) {
        if (testNoSave || ctx == null) return
        val s = cur.toString() + STEPS.indices.joinToString("") { ";${n[it]}:${"%.0f".format(Locale.US, avg[it])}" }
        try { ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, s).apply() } catch (_: Exception) { /* stats en mémoire seule */ }
    }

    @Synchronized fun reset() {
        n.fill(0); avg.fill(0.0); cur = 0; count = 0; rot = 0; loaded = true
    }

    /** Valeur à utiliser pour le prochain cycle fermer->rouvrir : maître, sauf 1 essai sur
     *  EXPLORE_EVERY sur une autre valeur pour réévaluer (tournante). */
    @Synchronized fun choose(ctx: Context?): Int {
        load(ctx)
        if (n[cur] < MIN_N) return cur
        if (++count % EXPLORE_EVERY != 0) return cur
        rot = (rot + 1) % STEPS.size
        if (rot == cur) rot = (rot + 1) % STEPS.size
        return rot
    }

    /** Délai correspondant à un index. */
    fun ms(i: Int) = STEPS[i.coerceIn(0, STEPS.size - 1)]

    /** Enregistre le temps total d'un cycle fermer->rouvrir pour l'index [i] et promeut le meilleur. */
    @Synchronized fun record(ctx: Context?, i: Int, totalMs: Long) {
        load(ctx)
        if (i !in STEPS.indices) return
        val v = minOf(totalMs, CAP_MS).toDouble()
        n[i]++
        avg[i] = if (n[i] <= 5) avg[i] + (v - avg[i]) / n[i] else 0.8 * avg[i] + 0.2 * v
        val before = cur
        val best = STEPS.indices.filter { n[it] >= MIN_N }.minByOrNull { avg[it] }
        if (best != null && best != cur) {
            if (n[cur] < MIN_N) cur = best
            else if (avg[best] < avg[cur] - MARGIN_MS) cur = best
        }
        if (cur != before) Diag.log("TV : ouverture des chaînes ${STEPS[cur]} ms après la fermeture de la précédente (zapping plus rapide sur ce fournisseur : ${summary()})")
        save(ctx)
    }

    @Synchronized fun current(ctx: Context?): Long {
        load(ctx)
        return STEPS[cur]
    }

    @Synchronized fun summary(): String {
        val seen = STEPS.indices.filter { n[it] > 0 }
        val s = seen.joinToString("") { i -> "[%d ms : %.2f s ×%d]".format(java.util.Locale.FRANCE, STEPS[i], avg[i] / 1000.0, n[i]) }
        return if (s.isEmpty()) "pas encore mesuré" else s
    }

    /** Ligne de diagnostic lisible. */
    fun diagLine(ctx: Context) = "Zapping : ouverture ${current(ctx)} ms après la fermeture · ${summary()}"
}
