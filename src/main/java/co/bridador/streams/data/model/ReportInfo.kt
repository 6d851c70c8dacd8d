/*
 * Serializable report id and status; a missing id decodes as zero and a missing status as "open".
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportInfo(val id: Int = 0, val status: String = "open")
