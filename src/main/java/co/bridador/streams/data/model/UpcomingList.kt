/*
 * Wraps serializable upcoming events; an absent events field decodes as an empty list.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpcomingList(
    val events: List<UpcomingEvent> = emptyList()
)
