/*
 * Serializable poll holding its options, an optional own vote and total, and a results flag.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Poll(
    val options: List<PollOption> = emptyList(),
    val myVote: Int? = null,
    val showResults: Boolean = false,
    val totalVotes: Int? = null,
)
