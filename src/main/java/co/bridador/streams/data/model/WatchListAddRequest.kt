/*
 * Serializable payload whose only field is a single video id.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchListAddRequest(
    val videoId: Int
)
