package co.bridador.streams.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Full studio video row. */
@Serializable
data class StudioVideo(
    val id: Int,
    @SerialName("channelID") val channelId: Int,
    val title: String = "",
    val description: String = "",
    val thumbnail: String? = null,
    val thumbnailVersion: Long? = null,
    val views: Int = 0,
    val length: Double = 0.0,
    val uploadDate: String? = null,
    val topicId: Int? = null,
    val allowComments: Boolean = true,
    val aiDisclosure: String = "none",
    val published: Boolean = false,
    val processing: Boolean = false,
    val state: String = "draft",
    val premiere: PremiereInfo? = null,
    val isShort: Boolean = false,
    val media: MediaState = MediaState(),
    val endScreenCount: Int = 0,
    val tags: List<String> = emptyList(),
    val shorts: ShortsInfo? = null,
    val endScreen: List<EndScreenRow> = emptyList(),
)
