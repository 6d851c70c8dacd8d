/*
 * Serializable pair of doubles, at and pct, each defaulting to zero when absent.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RetentionPoint(
    val at: Double = 0.0,
    val pct: Double = 0.0
)
