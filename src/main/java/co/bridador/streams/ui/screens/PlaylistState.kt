/*
 * Exactly one playlist load state holds at a time: loading, gone, ready with its detail, or failed
 * with a message.
 */
package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.PlaylistDetail

sealed interface PlaylistState {
    data object Loading : PlaylistState

    /** The playlist is gone. */
    data object Gone : PlaylistState
    data class Ready(val detail: PlaylistDetail) : PlaylistState
    data class Failed(val message: String) : PlaylistState
}
