/*
 * Carries the liked flag and like count, defaulting to false and zero when absent.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CardLikeResult(
    val liked: Boolean = false,
    val likes: Int = 0,
)
