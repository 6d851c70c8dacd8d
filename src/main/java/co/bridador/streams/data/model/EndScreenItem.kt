/*
 * Declares a kotlinx.serialization data class in which only id and kind are required, and every
 * other property takes its default when absent from decoded input.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * The nullable properties default to null, so an absent value stays distinct from zero, false or
 * an empty string after decoding.
 */
@Serializable
data class EndScreenItem(
    val id: Int,
    val kind: String,
    val offset: Double = 20.0,
    val position: Int = 0,
    val targetId: Int? = null,
    val title: String = "",
    val subtitle: String = "",
    val image: String? = null,
    val length: Double? = null,
    val channelId: Int? = null,
    val subscribed: Boolean? = null
)
