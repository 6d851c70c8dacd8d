/*
 * Serializable media record; every field defaults to null or an empty list when missing.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MediaState(
    val hls: String? = null,
    val captions: String? = null,
    val captionLangs: List<String> = emptyList(),
)
