/*
 * Serializable holder of video and playlist lists, each empty when absent.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EndScreenOptions(
    val videos: List<EndScreenOptionVideo> = listOf(),
    val playlists: List<EndScreenOptionPlaylist> = listOf(),
)
