/*
 * Holds one short video's data, decoded with kotlinx.serialization, with defaults for absent
 * fields and a fillsScreen flag that is recomputed from width and height on each read.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and channelID are required keys; channelID and owningUserId map to channelId and
 * ownerId. For example, width 1000 and height 1400 give fillsScreen true, while a null or zero
 * width gives false.
 */
@Serializable
data class ShortVideo(
    val id: Int,
    @SerialName("channelID") val channelId: Int,
    val channelName: String? = null,
    val title: String = "",
    val views: Int = 0,
    val length: Double = 0.0,
    @SerialName("owningUserId") val ownerId: Int? = null,
    val ageRestricted: Boolean = false,
    val aiDisclosure: String = "none",
    val watchedFraction: Double? = null,
    val likes: Int = 0,
    val liked: Boolean = false,
    val comments: Int = 0,
    val width: Int? = null,
    val height: Int? = null,
    val mediaUrl: String? = null,
    val poster: String? = null,
    val channelImage: String? = null,
    val subscribed: Boolean = false,
) {
    /** True when the video has a known width and is at least 1.4 times taller than wide. */
    val fillsScreen: Boolean get() = (width ?: 0) > 0 && (height ?: 0).toDouble() >= (width ?: 0) * 1.4
}
