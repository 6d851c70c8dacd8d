/*
 * Serializable wrapper holding an optional watch list, null when the field is missing.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchListEnvelope(val list: WatchList? = null)
