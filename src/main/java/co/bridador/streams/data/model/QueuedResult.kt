/*
 * Serializable result with success and queued flags; during decoding, either flag that is missing
 * from the input becomes false.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class QueuedResult(
    val success: Boolean = false,
    val queued: Boolean = false,
)
