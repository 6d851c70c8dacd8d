/*
 * Serializable body holding one watch-list name.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Stores the name untrimmed and unchecked against MAX_NAME.
 */
@Serializable
data class WatchListNameRequest(val name: String)
