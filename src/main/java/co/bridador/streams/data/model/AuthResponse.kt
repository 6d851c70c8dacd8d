/*
 * Holds a token string together with a User, decoded with kotlinx.serialization.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val user: User,
)
