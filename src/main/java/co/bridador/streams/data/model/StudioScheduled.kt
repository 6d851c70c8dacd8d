/*
 * Serializable holder of upcoming events, defaulting to no events, 366 for maxAheadDays and 140
 * for titleMax.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StudioScheduled(
    val events: List<UpcomingEvent> = emptyList(),
    val maxAheadDays: Int = 366,
    val titleMax: Int = 140,
)
