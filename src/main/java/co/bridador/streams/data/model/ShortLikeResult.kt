package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/** Like state and like count of a short. */
@Serializable
data class ShortLikeResult(val liked: Boolean = false, val likes: Int = 0)
