/*
 * Holds one video's metadata, playback sources, captions, chapters, cards and end-screen items as
 * an immutable record that kotlinx.serialization can encode and decode.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only id, channelID and title; every other absent field takes its default, and
 * the channelID and owningUserId keys map onto channelId and ownerId.
 */
@Serializable
data class Video(
    val id: Int,
    @SerialName("channelID") val channelId: Int,
    val channelName: String? = null,
    val title: String,
    val description: String? = null,
    val thumbnail: String? = null,
    val videoUrl: String? = null,
    val views: Int = 0,
    val length: Double = 0.0,
    val uploadDate: String? = null,
    val ageRestricted: Boolean = false,
    @SerialName("owningUserId") val ownerId: Int? = null,
    val aiDisclosure: String = "none",
    val chapters: List<Chapter> = emptyList(),
    val cards: List<VideoCard> = emptyList(),
    val hlsUrl: String? = null,
    val qualities: List<String> = emptyList(),
    val captions: List<CaptionTrack> = emptyList(),
    val resumePosition: Double? = null,
    val watchedFraction: Double? = null,
    val endScreen: List<EndScreenItem> = emptyList(),
)
