/*
 * Carries one page of videos plus continue-watching entries; absent fields decode as empty lists,
 * and hasMore as false.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ForYouPage(
    val continueWatching: List<Video> = emptyList(),
    val videos: List<Video> = emptyList(),
    val hasMore: Boolean = false,
)
