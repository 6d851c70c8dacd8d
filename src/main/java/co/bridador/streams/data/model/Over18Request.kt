/*
 * Wraps a single over18 flag that kotlinx.serialization can encode and decode.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Over18Request(
    val over18: Boolean,
)
