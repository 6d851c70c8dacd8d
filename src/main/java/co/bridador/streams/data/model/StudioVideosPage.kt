/*
 * Holds a serializable video list and filter label, which default to empty and "all" when absent.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StudioVideosPage(
    val videos: List<StudioVideo> = emptyList(),
    val filter: String = "all",
)
