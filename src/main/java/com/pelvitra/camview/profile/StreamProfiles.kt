package com.pelvitra.camview.profile

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** Profils des flux appris (hauteur, HDR). */
object StreamProfiles {
    /** Profil d'une chaîne : hauteur d'image relevée et HDR. */
    class Profile(val height: Int, val hdr: Boolean)

    private val tv = ConcurrentHashMap<String, Profile>()

    /**
     * Charge les profils gardés (préférences "streamprofiles" : nom de la chaîne →
     * {"h": hauteur, "hdr": booléen}) ; une valeur illisible est ignorée.
     */
    fun init(ctx: Context) {
        val all = ctx.getSharedPreferences("streamprofiles", Context.MODE_PRIVATE).all
        tv.clear()
        for ((name, v) in all) runCatching {
            val o = JSONObject(v as String)
            tv[name] = Profile(o.optInt("h"), o.optBoolean("hdr"))
        }
    }

    fun diagLines(): List<String> =
        if (tv.isEmpty()) listOf("Flux TV appris : aucun")
        else listOf("Flux TV appris (${tv.size}) :") + tv.entries.sortedBy { it.key }.map { (n, p) ->
            "  $n : ${p.height} lignes" + if (p.hdr) " · HDR" else ""
        }

    fun tvHdr(name: String): Boolean? = tv[name]?.hdr
    fun tvHeight(name: String): Int? = tv[name]?.height?.takeIf { it > 0 }
}
