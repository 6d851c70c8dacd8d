/*
 * Serializable wrapper for playlists; a missing playlists field decodes as an empty list.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistsResponse(
    val playlists: List<Playlist> = emptyList(),
)
