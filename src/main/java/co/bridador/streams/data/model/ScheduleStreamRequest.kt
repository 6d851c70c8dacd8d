/*
 * Serializable request that requires title and startAt, while description is optional and defaults
 * to null.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleStreamRequest(
    val title: String,
    val startAt: String,
    val description: String? = null,
)
