/*
 * Serializable poll choice; id and label are required, while vote count and percent are optional.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PollOption(
    val id: Int,
    val label: String,
    val votes: Int? = null,
    val percent: Int? = null,
)
