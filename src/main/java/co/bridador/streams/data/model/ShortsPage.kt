/*
 * Serializable page of ShortVideo items; absent fields decode as an empty list, false and 0.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ShortsPage(
    val items: List<ShortVideo> = emptyList(),
    val hasMore: Boolean = false,
    val nextOffset: Int = 0,
)
