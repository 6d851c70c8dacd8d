/*
 * Serializable flags for a short; every field has a default, so absent keys decode as false, null
 * or 180.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ShortsInfo(
    val known: Boolean = false,
    val isShort: Boolean = false,
    val auto: Boolean = false,
    val override: Boolean? = null,
    val eligible: Boolean = false,
    val maxSeconds: Int = 180,
)
