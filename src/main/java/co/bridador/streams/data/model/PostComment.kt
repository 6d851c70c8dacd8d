/*
 * Holds one comment on a post as serializable data, where only id has no default.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, while any other key that is absent takes its default.
 */
@Serializable
data class PostComment(
    val id: Int,
    val postId: Int = 0,
    val userId: Int? = null,
    val userName: String = "",
    val userAvatar: String? = null,
    val comment: String = "",
    val timestamp: String? = null,
    val canDelete: Boolean = false
)
