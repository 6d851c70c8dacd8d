/*
 * Holds one video's analytics report as a serializable value, with totals, a daily series,
 * retention points, traffic sources, referrer domains, platform counts and notes.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Only video is required when decoding; any other absent field takes its default, such as days 28
 * and retentionMinViewers 3.
 */
@Serializable
data class VideoAnalytics(
    val video: AnalyticsVideo,
    val days: Int = 28,
    val from: String = "",
    val to: String = "",
    val totals: AnalyticsTotals = AnalyticsTotals(),
    val series: List<AnalyticsDay> = emptyList(),
    val retention: List<RetentionPoint> = emptyList(),
    val retentionViewers: Int = 0,
    val retentionMinViewers: Int = 3,
    val sources: List<TrafficSource> = emptyList(),
    val externalDomains: List<ReferrerDomain> = emptyList(),
    val platforms: Map<String, Int> = emptyMap(),
    val notes: Map<String, String> = emptyMap(),
)
