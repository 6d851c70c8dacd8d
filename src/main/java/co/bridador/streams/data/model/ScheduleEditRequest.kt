/*
 * Serializable request whose title, startAt and description fields are all nullable, each
 * defaulting to null when omitted.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleEditRequest(
    val title: String? = null,
    val startAt: String? = null,
    val description: String? = null,
)
