package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Result of a watch-list change. `added`/`removed` report whether the item's membership
 * changed, and `list` carries the list returned with the result, if any.
 */
@Serializable
data class WatchListMutation(
    val success: Boolean = false,
    val added: Boolean? = null,
    val removed: Boolean? = null,
    val list: WatchList? = null,
)
