/*
 * Bundles a topic's id and name with its channel and video lists.
 */
package co.bridador.streams.data.model

data class Topic(
    val id: Int,
    val name: String,
    val channels: List<Channel>,
    val videos: List<Video>
)
