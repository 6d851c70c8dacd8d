/*
 * Serializable record where only username is required; any missing field decodes as null.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BlockedUser(
    val userId: Int? = null,
    val username: String,
    val pictureLocation: String? = null,
    val blockedAt: String? = null,
)
