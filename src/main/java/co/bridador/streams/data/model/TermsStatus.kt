/*
 * Serializable terms state; missing fields decode as not accepted, required, empty version and
 * null acceptedAt.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TermsStatus(
    val accepted: Boolean = false,
    val required: Boolean = true,
    val version: String = "",
    val acceptedAt: String? = null,
)
