/*
 * Serializable page of history items with paused and hasMore flags; absent fields decode as empty
 * or false.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HistoryPage(
    val items: List<HistoryItem> = emptyList(),
    val paused: Boolean = false,
    val hasMore: Boolean = false,
)
