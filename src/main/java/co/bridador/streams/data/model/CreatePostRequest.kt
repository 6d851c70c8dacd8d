package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Request body for creating a post: the post's text, optional poll option
 * strings and an optional attached video id.
 */
@Serializable
data class CreatePostRequest(
    val text: String,
    val pollOptions: List<String> = emptyList(),
    val videoId: Int? = null,
)
