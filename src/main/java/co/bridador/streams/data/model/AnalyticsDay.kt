/*
 * Serializable record pairing a date string with metric values; every field has a default, so keys
 * missing from the input decode as zero or empty.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsDay(
    val date: String = "",
    val views: Int = 0,
    val liveViews: Int = 0,
    val watchSeconds: Double = 0.0,
    val subsGained: Int = 0,
    val subsLost: Int = 0,
)
