/*
 * Serializable data class that pairs a token string with a platform string.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PushRegisterRequest(
    val token: String,
    val platform: String,
)
