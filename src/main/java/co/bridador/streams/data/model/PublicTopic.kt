/*
 * Serializable topic record; decoding fails unless both id and name are present.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PublicTopic(
    val id: Int,
    val name: String,
)
