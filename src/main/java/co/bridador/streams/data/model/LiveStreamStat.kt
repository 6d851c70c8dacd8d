/*
 * Serializable record of one live stream's statistics and timing.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so it alone must be present when decoding.
 */
@Serializable
data class LiveStreamStat(
    val id: Int,
    val title: String = "",
    val start: String? = null,
    val end: String? = null,
    val durationSeconds: Int? = null,
    val live: Boolean = false,
    val peakViewers: Int? = null,
    val avgViewers: Double? = null,
    val recordedVideoId: Int? = null,
)
