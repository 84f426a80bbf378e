/*
 * Describes one saved camera as an immutable value that round-trips through JSON. toJson writes
 * every field and passes the password through a transform; fromJson reads it back with the same
 * defaults as the constructor. CameraStore passes Secret::enc and Secret::dec, so the stored list
 * holds transformed passwords, while ConfigIO uses the identity default, so an export carries them
 * as typed.
 */
package com.pelvitra.camview

import org.json.JSONObject
import java.util.UUID

/** Une caméra enregistrée. */
data class Camera(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val brand: Brand,
    val host: String,
    val port: Int = 554,
    val username: String = "",
    val password: String = "",
    val channel: Int = 1,
    val customUrl: String = "",
    val customSubUrl: String = "",
    val httpPort: Int = 80,
    val zone: String = "",
    val enabled: Boolean = true,
) {
    /** [pass] transforme le mot de passe (chiffré dans la liste, en clair dans un export). */
    fun toJson(pass: (String) -> String = { it }): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("brand", brand.name).put("host", host).put("port", port)
        .put("username", username).put("password", pass(password)).put("channel", channel)
        .put("customUrl", customUrl).put("customSubUrl", customSubUrl).put("httpPort", httpPort)
        .put("zone", zone).put("enabled", enabled)

    /**
     * Reading never throws on a missing field: optString gives an empty string, so an absent id
     * draws a fresh UUID, and an unknown or empty brand such as "AXIS" fails valueOf and falls
     * back to CUSTOM.
     */
    companion object {
        /** Marque inconnue → CUSTOM ; identifiant absent → nouveau. */
        fun fromJson(o: JSONObject, pass: (String) -> String = { it }) = Camera(
            id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
            name = o.optString("name"),
            brand = runCatching { Brand.valueOf(o.optString("brand")) }.getOrDefault(Brand.CUSTOM),
            host = o.optString("host"), port = o.optInt("port", 554),
            username = o.optString("username"), password = pass(o.optString("password")),
            channel = o.optInt("channel", 1), customUrl = o.optString("customUrl"),
            customSubUrl = o.optString("customSubUrl"), httpPort = o.optInt("httpPort", 80),
            zone = o.optString("zone"), enabled = o.optBoolean("enabled", true),
        )
    }
}
