package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.WatchList

/**
 * Exactly one state holds at a time; only Ready carries lists and the saved set.
 */
private sealed interface SheetState {
    data object Unavailable : SheetState

    data object Loading : SheetState

    data class Failed(val message: String) : SheetState

    data class Ready(val lists: List<WatchList>, val saved: Set<Int>) : SheetState
}
