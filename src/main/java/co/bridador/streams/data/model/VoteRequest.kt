/*
 * Serializable payload carrying one required integer, optionId, which has no default value.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VoteRequest(
    val optionId: Int,
)
