/*
 * Serializable channel reference: the integer id is required, and the name defaults to empty when
 * missing.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsChannelRef(val id: Int, val name: String = "")
