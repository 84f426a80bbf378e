/*
 * Holds a channel's stream URLs and display data; two channels are equal whenever their ids match.
 */
package com.pelvitra.camview.tv

/** Chaîne ; égalité et hachage par identifiant seulement. */
class Channel(
    val id: String,
    val name: String,
    val urls: List<String>,
    val logo: String = "",
    val group: String = "",
    val streamId: Int = 0,
    var num: Int = 0
) {
    /**
     * Hashing only the id keeps hashCode consistent with equals, so sets hold one Channel per id.
     */
    override fun hashCode() = id.hashCode()
    override fun equals(other: Any?) = other is Channel && other.id == id
}
