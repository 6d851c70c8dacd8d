/*
 * Holds the serializable request body for editing a post: its new text, and whether to remove its
 * image.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Callers that only change the text can omit removeImage, because it defaults to false.
 */
@Serializable
data class EditPostRequest(
    val text: String,
    val removeImage: Boolean = false,
)
