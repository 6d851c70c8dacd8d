/*
 * Carries a liked flag and a like count for kotlinx.serialization.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as false and zero.
 */
@Serializable
data class LikeResult(
    val liked: Boolean = false,
    val likeCount: Int = 0
)
