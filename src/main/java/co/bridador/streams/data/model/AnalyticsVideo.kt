/*
 * Holds one video's analytics figures, decoded with kotlinx.serialization; every field except id
 * has a default, so only id must appear in the input.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null rather than zero, so a missing value stays distinct from a
 * real zero.
 */
@Serializable
data class AnalyticsVideo(
    val id: Int,
    val title: String = "",
    val thumbnail: String? = null,
    val length: Double? = null,
    val published: Boolean = true,
    val uploadDate: String? = null,
    val allTimeViews: Int = 0,
    val views: Int = 0,
    val watchSeconds: Double = 0.0,
    val avgPercentViewed: Double? = null,
    val likes: Int = 0,
    val comments: Int = 0,
    val channelId: Int? = null
)
