/*
 * Describes one channel as decoded from JSON with kotlinx.serialization, with defaults for fields
 * a payload may omit.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    val id: Int,
    @SerialName("channelName") val name: String,
    @SerialName("channelLoc") val loc: String,
    val description: String? = null,
    @SerialName("imageLocation") val image: String? = null,
    @SerialName("owningUser") val ownerName: String? = null,
    @SerialName("owningUserId") val ownerId: Int? = null,
    val ownerBlocked: Boolean = false,
    val isLive: Boolean = false,
    val subscribed: Boolean = false,
    @SerialName("subscriberCount") val subscribers: Int = 0,
    val streamUrl: String? = null,
    val ageRestricted: Boolean = false,
    val steamURL: String? = null,
    val patreonURL: String? = null,
    val discordURL: String? = null,
    val youtubeURL: String? = null,
    val xURL: String? = null,
    val websiteURL: String? = null
)
