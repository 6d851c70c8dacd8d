package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Partial-update payload for a studio video.
 *
 * Every field is nullable so the caller can set just the values they want
 * to change.
 */
@Serializable
data class StudioVideoPatch(
    val title: String? = null,
    val description: String? = null,
    val topicId: Int? = null,
    val tags: List<String>? = null,
    val allowComments: Boolean? = null,
    val aiDisclosure: String? = null,
    val published: Boolean? = null,
    val showAsShort: Boolean? = null,
)
