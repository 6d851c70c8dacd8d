/*
 * Serializable wrapper around an optional Poll, which is null when the field is absent.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VoteResult(
    val poll: Poll? = null,
)
