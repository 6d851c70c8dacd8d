package co.bridador.streams.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import co.bridador.streams.data.model.PlaylistDetail

/**
 * Shared queue state for a "watch next" feed: the current playlist detail, the
 * auto-advance countdown and whether the feed ended here or the countdown was
 * cancelled.
 *
 * Plain Compose-state holder (mutableStateOf), not an androidx.lifecycle
 * ViewModel.
 */
class PlaylistQueue {
    /** Latest detail (null until it has been loaded). */
    var detail by mutableStateOf<PlaylistDetail?>(null)

    /** Seconds left while counting down; null when not counting. */
    var countdown by mutableStateOf<Int?>(null)
    /**
     * Kept apart from countdown, because a null countdown alone can't tell an ended feed from one
     * that isn't counting yet.
     */
    var endedHere by mutableStateOf(false)

    /** User dismissed the countdown. */
    var cancelled by mutableStateOf(false)
}
