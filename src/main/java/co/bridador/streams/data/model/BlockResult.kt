/*
 * Two serializable flags; either field missing from the input decodes as false.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BlockResult(
    val blocked: Boolean = false,
    val changed: Boolean = false,
)
