package com.pelvitra.camview

import android.content.Context
import com.pelvitra.camview.lic.Access
import org.json.JSONArray

/** Liste des caméras, gardée sur l'appareil (JSON dans les préférences, mots de passe chiffrés). */
object CameraStore {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("camview", Context.MODE_PRIVATE)

    fun load(ctx: Context): List<Camera> = try {
        val a = JSONArray(prefs(ctx).getString("cameras", "[]") ?: "[]")
        (0 until a.length()).map { Camera.fromJson(a.getJSONObject(it), Secret::dec) }
    } catch (_: Exception) { emptyList() }

    /** Modifie la liste et l'enregistre d'un bloc. */
    @Synchronized
    fun update(ctx: Context, f: (MutableList<Camera>) -> Unit) {
        val list = load(ctx).toMutableList()
        f(list)
        val a = JSONArray()
        list.forEach { a.put(it.toJson(Secret::enc)) }
        prefs(ctx).edit().putString("cameras", a.toString()).commit()
    }

    fun remove(ctx: Context, id: String) = update(ctx) { l -> l.removeAll { it.id == id } }

    /** Caméras en pause (au-delà de la limite du mode Gratuit). */
    fun paused(ctx: Context): Int {
        val st = Access.state(ctx)
        return if (st.free) (load(ctx).size - st.camLimit).coerceAtLeast(0) else 0
    }
}
