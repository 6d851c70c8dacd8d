/*
 * Serializable result holding two flags, each defaulting to false when absent from decoded input.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProgressResult(
    val success: Boolean = false,
    val recorded: Boolean = false,
)
