package co.bridador.streams.data.model

/** Rules for the shorts reels player. */
object ShortsPolicy {
    /** A view counts once playback reaches this watched-position threshold. */
    const val VIEW_AFTER_MS = 2_000L

    /** Interval, in milliseconds, between progress updates while a reel plays. */
    const val PROGRESS_EVERY_MS = 5_000L

    /**
     * True when the watched position has reached [VIEW_AFTER_MS] and the
     * view has not already been counted.
     */
    fun countsAsView(positionMs: Long, alreadyCounted: Boolean): Boolean =
        !alreadyCounted && positionMs >= VIEW_AFTER_MS

    /** Link to the short with the given [id], built on [baseUrl]. */
    fun shareUrl(baseUrl: String, id: Int): String = "${baseUrl.trimEnd('/')}/shorts?v=$id"
}
