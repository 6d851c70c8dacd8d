/*
 * Sealed load states for all watch lists, so a when over these four needs no else branch.
 */
package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.WatchList

sealed interface ListsState {
    data class Failed(val message: String) : ListsState

    data object Loading : ListsState

    data class Ready(val lists: List<WatchList>) : ListsState

    data object Unavailable : ListsState
}
