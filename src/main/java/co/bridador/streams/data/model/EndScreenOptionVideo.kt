/*
 * Serializable video entry; only id must be present, the other fields default.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EndScreenOptionVideo(
    val id: Int,
    val title: String = "",
    val length: Double = 0.0,
)
