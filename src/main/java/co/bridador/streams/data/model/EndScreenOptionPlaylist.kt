package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * A playlist option for an end-screen element. Only [id] is required.
 */
@Serializable
data class EndScreenOptionPlaylist(
    val id: Int,
    val title: String = "",
    val count: Int = 0,
)
