/*
 * Describes one stream entry decoded from JSON, with several JSON keys mapped to shorter Kotlin
 * property names.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode to their defaults: null, or 0 for viewers.
 */
@Serializable
data class StreamItem(
    val id: Int,
    @SerialName("streamName") val title: String,
    @SerialName("channelID") val channelId: Int,
    val channelName: String,
    val channelLoc: String,
    val thumbnail: String? = null,
    val hlsUrl: String? = null,
    @SerialName("currentViewers") val viewers: Int = 0,
    @SerialName("topicName") val topic: String? = null
)
