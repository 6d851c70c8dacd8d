/*
 * Serializable model holding one channel's analytics report over a window of days, with totals, a
 * per-day series and breakdowns.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Every property except channel has a default, so kotlinx.serialization can decode input that
 * leaves the other keys out; days falls back to 28.
 */
@Serializable
data class ChannelAnalytics(
    val channel: AnalyticsChannelRef,
    val days: Int = 28,
    val from: String = "",
    val to: String = "",
    val totals: AnalyticsTotals = AnalyticsTotals(),
    val series: List<AnalyticsDay> = emptyList(),
    val topVideos: List<AnalyticsVideo> = emptyList(),
    val sources: List<TrafficSource> = emptyList(),
    val externalDomains: List<ReferrerDomain> = emptyList(),
    val platforms: Map<String, Int> = emptyMap(),
    val liveStreams: List<LiveStreamStat> = emptyList(),
    val notes: Map<String, String> = emptyMap(),
)
