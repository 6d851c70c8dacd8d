package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.ChatInfo

/**
 * Sealed, so a when over Loading, Off and Ready needs no else branch.
 */
private sealed interface PanelState {
    data object Loading : PanelState

    data class Off(val title: String, val body: String) : PanelState

    data class Ready(val info: ChatInfo) : PanelState
}
