package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Aggregated analytics totals. Every field is optional on the wire and falls back
 * to 0 / null when absent.
 */
@Serializable
data class AnalyticsTotals(
    val views: Int = 0,
    val liveViews: Int = 0,
    val allTimeViews: Int = 0,
    val watchSeconds: Double = 0.0,
    val avgViewSeconds: Double? = null,
    val avgPercentViewed: Double? = null,
    val watchSessions: Int = 0,
    val likes: Int = 0,
    val likesGained: Int = 0,
    val likesRemoved: Int = 0,
    val comments: Int = 0,
    val subscribers: Int = 0,
    val subsGained: Int = 0,
    val subsLost: Int = 0,
    val videos: Int = 0,
    val liveStreams: Int = 0,
    val peakLiveViewers: Int? = null,
)
