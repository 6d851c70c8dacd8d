/*
 * Serializable pair of a string id and label, mapped by kotlinx.serialization.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportReason(
    val id: String,
    val label: String
)
