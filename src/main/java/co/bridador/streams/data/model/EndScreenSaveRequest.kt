/*
 * Serializable wrapper that holds the list of end-screen element inputs for one save.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EndScreenSaveRequest(
    val elements: List<EndScreenElementInput>,
)
