package com.pelvitra.camview.web

import android.content.Context
import com.pelvitra.camview.AppSettings
import com.pelvitra.camview.Brand
import com.pelvitra.camview.CameraStore
import org.json.JSONArray
import org.json.JSONObject

/** Routes JSON et binaires supplémentaires du tableau de bord : liste des caméras, logo. */
class DashboardApi(private val ctx: Context) {
    /** `GET /api/cameras` : caméras (sans mot de passe) et marques proposées ; null pour le reste. */
    fun json(method: String, path: String, q: Map<String, String>, body: String): String? {
        if (method != "GET" || path != "/api/cameras") return null
        val cams = JSONArray()
        CameraStore.load(ctx).forEach { c ->
            cams.put(JSONObject().put("id", c.id).put("name", c.name).put("brand", c.brand.label)
                .put("host", c.host).put("channel", c.channel).put("enabled", c.enabled))
        }
        val brands = JSONArray()
        Brand.values().forEach { brands.put(JSONObject().put("id", it.name).put("label", it.label).put("custom", it.usesCustomUrl)) }
        return JSONObject().put("cameras", cams).put("brands", brands).toString()
    }

    /** `GET /api/logo` : le logo enregistré (type lu dans ses premiers octets), null sans logo. */
    fun binary(path: String, q: Map<String, String>): Pair<String, ByteArray>? {
        if (path != "/api/logo") return null
        val f = AppSettings.logoFile(ctx)
        if (!f.isFile) return null
        val b = f.readBytes()
        val type = when {
            b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "image/png"
            b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
            b.size > 3 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() -> "image/gif"
            else -> "image/webp"
        }
        return type to b
    }
}
