/*
 * Serializable value pairing an integer id with a name; both must be supplied.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StudioTopic(val id: Int, val name: String)
