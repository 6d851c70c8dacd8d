package co.bridador.streams.data.model

object Playlists {
    // The video that follows the current one in the playlist, or null once the list ends.
    fun nextAfter(videos: List<Video>, currentId: Int): Video? {
        val idx = videos.indexOfFirst { it.id == currentId }
        // An unknown id (-1) and the last index both fall outside this range, so both give null.
        // An empty list's range is empty.
        return if (idx in 0 until videos.lastIndex) videos[idx + 1] else null
    }

    // 1-based position of a video within the playlist, or null if it isn't there.
    fun positionOf(videos: List<Video>, currentId: Int): Int? {
        val idx = videos.indexOfFirst { it.id == currentId }
        return if (idx >= 0) idx + 1 else null
    }

    // Whether playback just stopped within the last second of a known duration.
    fun reachedEnd(wasPlaying: Boolean, isPlaying: Boolean, positionMs: Long, durationMs: Long): Boolean =
        wasPlaying && !isPlaying && durationMs > 0 && positionMs >= durationMs - 1_000
}
