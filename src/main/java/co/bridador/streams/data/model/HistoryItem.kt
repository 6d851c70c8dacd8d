/*
 * Serializable history entry pairing a Video with position and optional watchedAt, each defaulted.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HistoryItem(
    val video: Video,
    val position: Double = 0.0,
    val watchedAt: String? = null,
)
