/*
 * Serializable outcome with a success flag and error text, defaulting to false and null when
 * omitted.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResult(
    val success: Boolean = false,
    val error: String? = null
)
