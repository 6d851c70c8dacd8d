/*
 * Serializable video record where only id and channelID are required; every other field falls back
 * to its default when missing from the input.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PublicVideo(
    val id: Int,
    val channelID: Int,
    val owningUser: Int? = null,
    val videoName: String = "",
    val topic: Int? = null,
    val views: Int = 0,
    val length: Double = 0.0,
    val videoDate: String? = null,
)
