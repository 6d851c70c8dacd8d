/*
 * Serializable wrapper for integer ids; input lacking listIds decodes to an empty list.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoListIds(
    val listIds: List<Int> = emptyList()
)
