package com.pelvitra.camview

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
)
