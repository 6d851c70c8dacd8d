/*
 * Serializable watch list paired with its videos, which decode as an empty list when absent.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchListDetail(
    val list: WatchList,
    val videos: List<Video> = emptyList(),
)
