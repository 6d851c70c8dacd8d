/*
 * Serializable channel record: only id is required, and every other field defaults to null when
 * absent.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PublicChannel(
    val id: Int,
    val topic: Int? = null,
    val owningUser: Int? = null,
    val owningUsername: String? = null,
    val owningUserImage: String? = null
)
