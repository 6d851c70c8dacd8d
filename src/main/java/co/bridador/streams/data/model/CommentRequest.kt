/*
 * Serializable holder for one required comment string and nothing else.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentRequest(
    val comment: String
)
