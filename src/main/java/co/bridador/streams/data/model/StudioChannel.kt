/*
 * Describes one studio channel for kotlinx serialization, mapping JSON keys such as channelName
 * and imageLocation onto shorter property names.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and channelName are required; absent keys decode as no image, not live and zero counts.
 */
@Serializable
data class StudioChannel(
    val id: Int,
    @SerialName("channelName") val name: String,
    @SerialName("imageLocation") val image: String? = null,
    val isLive: Boolean = false,
    @SerialName("subscriberCount") val subscribers: Int = 0,
    val videoCount: Int = 0,
    val draftCount: Int = 0,
    val processingCount: Int = 0,
)
