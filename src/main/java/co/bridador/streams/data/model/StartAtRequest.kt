/*
 * Serializable request carrying one required startAt string, with no default, so it must be
 * supplied.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StartAtRequest(
    val startAt: String
)
