/*
 * Serializable report payload in which target type, target id and reason are required, while the
 * other four strings default to null when absent.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportRequest(
    val targetType: String,
    val targetId: String,
    val reason: String,
    val note: String? = null,
    val context: String? = null,
    val channelLoc: String? = null,
    val username: String? = null
)
