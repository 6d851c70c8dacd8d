/*
 * Describes one caption track; decoding fails without lang or url, while label and auto have
 * defaults.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CaptionTrack(
    val lang: String,
    val label: String = "",
    val auto: Boolean = false,
    val url: String,
)
