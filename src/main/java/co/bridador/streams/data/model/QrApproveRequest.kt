/*
 * Serializable data class whose only content is a single code string.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class QrApproveRequest(
    val code: String,
)
