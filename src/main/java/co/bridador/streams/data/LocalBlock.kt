package co.bridador.streams.data

import kotlinx.serialization.Serializable

/**
 * A locally blocked user: the username, plus the user id when it is known.
 */
@Serializable
data class LocalBlock(val userId: Int? = null, val username: String)
