/*
 * Serializable comment record; id, userName and comment are required, while the other fields
 * default to null.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Comment(
    val id: Int,
    val userId: Int? = null,
    val userName: String,
    val userAvatar: String? = null,
    val comment: String,
    val timestamp: String? = null
)
