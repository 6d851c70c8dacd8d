/*
 * Serializable wrapper for watch lists; an absent lists field decodes as empty.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchListsResponse(val lists: List<WatchList> = emptyList())
