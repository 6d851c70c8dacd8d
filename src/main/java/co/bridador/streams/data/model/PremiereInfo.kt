/*
 * Describes a serializable premiere event; eventId and startAt must be present, while status and
 * startsInSeconds have defaults.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PremiereInfo(
    val eventId: Int,
    val startAt: String,
    val status: String = "scheduled",
    val startsInSeconds: Long? = null
)
