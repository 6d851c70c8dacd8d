/*
 * Serializable payload holding one required string, src; decoding fails when it is absent.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ViewCountRequest(
    val src: String,
)
