/*
 * Describes one video download as a serializable value: its id, title, channel, source, thumbnail
 * path, captions and request time.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, only videoId and title are required; any other missing property takes its
 * default.
 */
@Serializable
data class DownloadMeta(
        val videoId: Int,
        val title: String,
        val channelName: String = "",
        val channelId: Int? = null,
        val length: Double = 0.0,
        val ageRestricted: Boolean = false,
        val height: Int? = null,
        val sourceUrl: String = "",
        val isHls: Boolean = false,
        val thumbPath: String? = null,
        val captions: List<DownloadedCaption> = emptyList(),
        val requestedAt: Long = 0L,
)
