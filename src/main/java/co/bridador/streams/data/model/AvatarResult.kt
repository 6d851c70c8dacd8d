package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/** The saved avatar: [path] is relative to the server, [version] changes on every upload. */
@Serializable
data class AvatarResult(val path: String, val version: Int = 0)
