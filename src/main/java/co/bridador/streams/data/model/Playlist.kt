/*
 * Holds a playlist decoded by kotlinx.serialization; every field but id has a default, so JSON
 * that lacks those keys still decodes.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key channelID fills channelId, and a missing visibility key becomes "public".
 */
@Serializable
data class Playlist(
    val id: Int,
    @SerialName("channelID") val channelId: Int = 0,
    val channelName: String? = null,
    val title: String = "",
    val description: String? = null,
    val visibility: String = "public",
    val count: Int = 0,
    val firstVideoId: Int? = null,
    val thumbUrl: String? = null,
    val updatedAt: String? = null,
    val canManage: Boolean = false,
)
