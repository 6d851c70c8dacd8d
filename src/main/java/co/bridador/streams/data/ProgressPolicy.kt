package co.bridador.streams.data

import co.bridador.streams.data.model.ProgressRequest

/** What the app does about reporting watch position, as a pure policy with no player or network attached. */
object ProgressPolicy {
    /** Periodic sends during playback (milliseconds). */
    const val INTERVAL_MS: Long = 15_000

    /** Positions under a second are treated as noise and not sent. */
    fun worthSending(positionMs: Long): Boolean = positionMs >= 1000

    /** Position and duration in seconds. Duration only when known. */
    fun request(positionMs: Long, durationMs: Long): ProgressRequest = ProgressRequest(
        position = positionMs / 1000.0,
        duration = if (durationMs > 0) durationMs / 1000.0 else null,
    )
}
