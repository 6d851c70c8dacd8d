/*
 * Sealed search states, so an exhaustive when must handle all four; Done keeps the query string
 * alongside its SearchResults.
 */
package co.bridador.streams.ui.screens

import co.bridador.streams.data.model.SearchResults

internal sealed interface SearchState {
    data object Idle : SearchState

    data object Loading : SearchState

    data class Done(
        val query: String,
        val results: SearchResults,
    ) : SearchState

    data class Failed(
        val message: String,
    ) : SearchState
}
