/*
 * Holds one channel post as an immutable value that kotlinx.serialization can encode and decode,
 * bundling author, content, an optional poll or video, counts and edit or delete permissions.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Only id and channelId lack defaults, so decoding fails when either is missing; every other
 * property falls back to its default when absent.
 */
@Serializable
data class Post(
    val id: Int,
    val channelId: Int,
    val channelName: String = "",
    val channelImage: String? = null,
    val authorId: Int? = null,
    val authorName: String = "",
    val authorAvatar: String? = null,
    val text: String = "",
    val image: String? = null,
    val createdAt: String? = null,
    val editedAt: String? = null,
    val likeCount: Int = 0,
    val liked: Boolean = false,
    val commentCount: Int = 0,
    val poll: Poll? = null,
    val video: Video? = null,
    val canEdit: Boolean = false,
    val canDelete: Boolean = false
)
