package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/** Combined search payload: videos, channels and live streams. */
@Serializable
data class SearchResults(
    val videos: List<Video> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val live: List<StreamItem> = emptyList(),
) {
    /**
     * True only when videos, channels and live streams are all empty.
     */
    val isEmpty get() = videos.isEmpty() && channels.isEmpty() && live.isEmpty()
}
