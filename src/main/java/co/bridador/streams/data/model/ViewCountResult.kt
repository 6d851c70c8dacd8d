/*
 * Serializable result holding two flags, each false when missing from decoded input.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ViewCountResult(
    val success: Boolean = false,
    val counted: Boolean = false,
)
