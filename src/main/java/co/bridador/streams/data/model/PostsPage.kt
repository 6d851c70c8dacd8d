/*
 * Holds one serializable page of posts; defaults let absent fields decode as empty, page 1, null
 * and false.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PostsPage(
    val posts: List<Post> = emptyList(),
    val page: Int = 1,
    val nextPage: Int? = null,
    val canPost: Boolean = false
)
