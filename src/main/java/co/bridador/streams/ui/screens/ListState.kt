/*
 * One watch list's load states: Loading, Failed with a message, Gone, or Ready holding the list
 * and its videos.
 */
package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.Video
import co.bridador.streams.data.model.WatchList

interface ListState {
    data class Failed(val message: String) : ListState

    data object Gone : ListState

    data object Loading : ListState

    data class Ready(val list: WatchList, val videos: List<Video>) : ListState
}
