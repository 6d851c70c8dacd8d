/*
 * Holds live stream items and recent videos; either field missing from the input decodes as an
 * empty list.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Feed(
    val live: List<StreamItem> = emptyList(),
    val recent: List<Video> = emptyList(),
)
