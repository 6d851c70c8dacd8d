package co.bridador.streams.data.repo

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.ProgressPolicy
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.model.HistoryPage
import co.bridador.streams.data.model.HistoryPauseRequest
import co.bridador.streams.data.model.ReminderResult
import co.bridador.streams.data.model.SimpleResult
import co.bridador.streams.data.model.UpcomingEvent

class SleeplessRepository(
    private val api: SleeplessApi,
) {
    /** Null = unknown yet; false once the server reports the history route missing. */
    @Volatile private var historySupported: Boolean? = null

    /** Report watch progress; skipped quietly once the route is known to be missing. */
    suspend fun reportProgress(videoId: Int, positionMs: Long, durationMs: Long) {
        // Once the route is known to be missing, this skips the network call entirely.
        if (historySupported == false) return
        try {
            api.reportProgress(videoId, ProgressPolicy.request(positionMs, durationMs))
            historySupported = true
        } catch (t: Throwable) {
            if (ApiErrors.isRouteMissing(t)) historySupported = false
            // any other failure: leave the flag as it is, so the next call tries again.
        }
    }

    /**
     * Watched history page, with items dropped that the block set filters out.
     * Throws when the call fails.
     */
    suspend fun history(offset: Int, limit: Int = 30): HistoryPage {
        val raw = api.history(offset, limit)
        // A successful fetch marks the route as present, which also turns progress reporting back
        // on after an earlier route-missing result.
        historySupported = true
        // Fetched once per page, so every item on the page is checked against the same block set.
        val blocks = blocks()
        // Each item is checked as a one-element list and kept only when the block set returns it.
        return raw.copy(items = raw.items.filter { blocks.videos(listOf(it.video)).isNotEmpty() })
    }

    /** Clear all watched history. */
    suspend fun clearHistory(): SimpleResult = api.clearHistory()

    /** Remove a single item from watched history. */
    suspend fun removeFromHistory(videoId: Int): SimpleResult = api.removeFromHistory(videoId)

    /** Pause/resume history recording. Returns the resulting paused state. */
    suspend fun setHistoryPaused(paused: Boolean): Boolean =
        api.pauseHistory(HistoryPauseRequest(paused)).paused

    // ---- Upcoming streams / premieres. One tri-state shared by both routes: once either route
    // is missing on the server, neither is called again.

    /** Null = unknown yet; false after either route is reported missing. */
    @Volatile private var upcomingSupported: Boolean? = null

    fun getUpcomingSupported(): Boolean? = upcomingSupported

    private suspend fun <T> upcomingCall(fallback: T, call: suspend () -> T): T =
        try {
            val r = call()
            // A success on either route marks both as supported, since they share this one flag.
            upcomingSupported = true
            r
        } catch (t: Throwable) {
            // Only a missing route becomes the fallback and disables both upcoming routes; every
            // other failure is rethrown to the caller.
            if (ApiErrors.isRouteMissing(t)) { upcomingSupported = false; fallback } else throw t
        }

    /** Upcoming events for [scope], ordered by [UpcomingTime]; empty when the route is missing. */
    suspend fun upcoming(scope: String = "all"): List<UpcomingEvent> {
        // Skips the request once either upcoming route is known to be missing.
        if (upcomingSupported == false) return emptyList()
        return upcomingCall(emptyList()) {
            UpcomingTime.ordered(api.upcoming(scope).events)
        }
    }

    /** One channel's upcoming events, ordered; empty when the route is missing. */
    suspend fun channelUpcoming(channelId: Int): List<UpcomingEvent> {
        if (upcomingSupported == false) return emptyList()
        return upcomingCall(emptyList()) {
            UpcomingTime.ordered(api.channelUpcoming(channelId).events)
        }
    }

    /** One upcoming event by id. */
    suspend fun upcomingEvent(id: Int): UpcomingEvent = api.upcomingEvent(id)

    /** Turn an event's reminder on or off. Returns the resulting reminder state. */
    suspend fun setReminder(id: Int, on: Boolean): ReminderResult = api.setReminder(id, on)

    /** Premiere state for a video, or null when the call fails. */
    suspend fun videoPremiere(videoId: Int): UpcomingEvent? = runCatching { api.videoPremiere(videoId) }.getOrNull()
}
