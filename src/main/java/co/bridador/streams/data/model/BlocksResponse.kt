/*
 * Deserializes a list of blocked users, which falls back to empty when the key is missing.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BlocksResponse(val users: List<BlockedUser> = emptyList())
