package co.bridador.streams.data.model

/**
 * Represents a streamer, which may have multiple channels.
 * The streamer counts as live when any of its channels is live.
 */
data class Streamer(
    val id: Int,
    val name: String,
    val avatar: String?,
    val channels: List<Channel>
) {
    /**
     * Recomputed on every read; a streamer with no channels is never live.
     */
    val isLive: Boolean
        get() = channels.any { it.isLive }
}
