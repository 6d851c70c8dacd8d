package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * End-screen limits. Fields missing from the serialized form take the defaults below.
 *
 * - [maxElements]: the largest number of end-screen elements.
 * - [minOffset] / [maxOffset] / [defaultOffset]: the allowed range and the default
 *   for an element's start offset.
 * - [minVideoSeconds]: the shortest video length for end screens.
 * - [kinds]: the element kinds.
 */
@Serializable
data class EndScreenLimits(
    val maxElements: Int = 4,
    val minOffset: Double = 5.0,
    val maxOffset: Double = 20.0,
    val defaultOffset: Double = 20.0,
    val minVideoSeconds: Double = 25.0,
    val kinds: List<String> = listOf("video", "playlist", "subscribe", "best"),
)
