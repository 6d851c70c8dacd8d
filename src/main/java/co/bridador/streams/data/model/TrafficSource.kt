/*
 * Serializable view count and percentage for one traffic source; defaults fill any field missing
 * during decoding.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TrafficSource(
    val source: String = "",
    val label: String = "",
    val views: Int = 0,
    val pct: Double = 0.0,
)
