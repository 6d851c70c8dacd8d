/*
 * Serializable end screen state: rows, options, limits and a length, each defaulted, so absent
 * keys still decode.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EndScreenEditor(
    val elements: List<EndScreenRow> = emptyList(),
    val options: EndScreenOptions = EndScreenOptions(),
    val limits: EndScreenLimits = EndScreenLimits(),
    val length: Double = 0.0,
)
