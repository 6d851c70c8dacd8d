/*
 * Serializable record of one end-screen element; kind is the only field without a default, so
 * input that omits it fails to decode.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EndScreenRow(
    val id: Int? = null,
    val kind: String,
    val targetId: Int? = null,
    val offset: Double = 20.0,
    val position: Int = 0,
    val ok: Boolean = true,
    val label: String = "",
    val image: String? = null,
)
