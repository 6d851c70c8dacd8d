package co.bridador.streams.notify

import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.epochMillis
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * High-water-mark alert poller: reads the stored mark, applies the [AlertPolicy] to the
 * fresh backlog, persists the new mark, and posts through [AlertSink]. Polls are
 * serialized via the mutex.
 */
class AlertPoller(
    private val session: SessionStore,
    private val repo: SleeplessRepository,
    private val sink: AlertSink,
) {
    /**
     * Keeps two polls from reading the same mark and posting the same items twice.
     */
    private val mutex = Mutex()

    /**
     * Runs one poll. Returns true if notifications were fetched.
     *
     * @param minIntervalMs if > 0, the poll is skipped when the last successful poll was
     *   less than this long ago. Only the in-memory time of the last poll is checked.
     */
    suspend fun poll(minIntervalMs: Long = 0L): Boolean = mutex.withLock {
        val now = epochMillis()
        // lastPollAt starts at 0, so the first poll is never throttled.
        if (minIntervalMs > 0 && now - lastPollAt < minIntervalMs) return@withLock false
        // No poll without a session.
        if (session.currentToken().isNullOrBlank()) return@withLock false
        if (!session.alertsEnabled.first()) return@withLock false

        val items = runCatching { repo.notifications() }.getOrNull() ?: return@withLock false
        // Set only after a successful fetch, so a failed fetch allows an immediate retry.
        lastPollAt = now
        val (toShow, newMark) = AlertPolicy.select(items, session.alertsMark(), session.shownAlertIds())
        // Keep only the items that markAlertShown reports as newly marked.
        val fresh = toShow.filter { session.markAlertShown(it.id) }
        if (fresh.isNotEmpty() && sink.systemAllows()) sink.post(fresh)
        // The mark advances even when nothing is posted, so the same backlog is not selected
        // again.
        session.setAlertsMark(newMark)
        true
    }

    private var lastPollAt: Long = 0
}
