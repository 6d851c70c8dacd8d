/*
 * Serializable playlist plus its videos; a missing videos field decodes as an empty list.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistDetail(
    val playlist: Playlist,
    val videos: List<Video> = emptyList(),
)
