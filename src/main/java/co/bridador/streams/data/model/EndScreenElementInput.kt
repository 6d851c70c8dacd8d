/*
 * Input for one element: kind and offset are required, while targetId may be omitted.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EndScreenElementInput(
    val kind: String,
    val targetId: Int? = null,
    val offset: Double,
)
