/*
 * Serializable holder whose absent fields decode to null report, false duplicate and 24 hours.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportResponse(
    val report: ReportInfo? = null,
    val duplicate: Boolean = false,
    val responseHours: Int = 24
)
