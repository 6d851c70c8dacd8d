/*
 * Serializable model holding a single double field named t.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FrameRequest(
    val t: Double,
)
