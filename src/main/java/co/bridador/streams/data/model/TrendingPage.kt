/*
 * One serializable page of live streams and videos; absent fields decode to empty lists and
 * hasMore false.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TrendingPage(
    val live: List<StreamItem> = emptyList(),
    val videos: List<Video> = emptyList(),
    val hasMore: Boolean = false
)
