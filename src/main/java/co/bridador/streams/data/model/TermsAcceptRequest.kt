/*
 * Serializable payload naming one terms version; version has no default, so decoding requires it.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TermsAcceptRequest(
    val version: String,
)
