/*
 * Serializable payload with a playback position; duration may be omitted and then defaults to
 * null.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProgressRequest(
    val position: Double,
    val duration: Double? = null,
)
