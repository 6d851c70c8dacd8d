package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.GoldBright
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.TextMuted
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

@Composable
fun UpcomingScreen(
    repo: SleeplessRepository,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    onOpenSettings: (() -> Unit)? = null,
    onEventClick: ((UpcomingEvent) -> Unit)? = null,
) {
    // Only "upcoming" and "watching" are set. Any other value falls to the "Nothing you're
    // watching is live" empty text.
    var scope by remember { mutableStateOf("upcoming") }
    var events by remember { mutableStateOf<List<UpcomingEvent>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Offset between the server clock and this device's clock; positive means
    // the device clock is behind the server.
    var skewMs by remember { mutableStateOf(0L) }
    // Event whose detail is expanded under its row (null = closed).
    var openEvent by remember { mutableStateOf<UpcomingEvent?>(null) }
    // Reload trigger for the self-rescheduling poll below. Bumping it
    // forces the LaunchedEffect to restart its loop.
    var reloadKey by remember { mutableStateOf(0) }

    // Self-rescheduling refresh: waits until the next computed refresh time,
    // then bumps `reloadKey` to restart itself.
    // Array-backed so the loop reads the current scope without being restarted
    // when the scope changes.
    val scopeArr = remember { arrayOf("") }
    LaunchedEffect(reloadKey) {
        while (true) {
            // scopeArr[0] is read here instead of `scope` so that a tab switch does not restart
            // this effect. events, error and skewMs are state reads, so each start sees their
            // current values.
            val next = computeNextRefreshMs(scopeArr[0], events, error != null, skewMs)
            delay(next)
            // Changing reloadKey cancels this coroutine and starts a fresh one, so the loop body
            // runs once per key value and the next delay is computed from the latest state.
            reloadKey += 1  // restart this loop (reloadKey is a key).
        }
    }

    LaunchedEffect(scope) {
        // Captured once so that scopeArr and the fetch use the same tab. A tab switch restarts
        // this block with the new scope.
        val current = scope
        scopeArr[0] = current
        val page = repo.upcoming(current)
        // On error, rows and skew are cleared so stale events from an earlier load are not shown
        // next to the message.
        if (page.error != null) {
            events = emptyList()
            skewMs = 0L
            error = page.error
        } else {
            events = page.events
            // Server clock minus device clock at read time, e.g. serverNow 1_000_500 ms against a
            // device reading of 1_000_000 ms gives 500. When there is no reading or no serverNow,
            // it is 0, so rows use the raw device clock.
            skewMs = page.reading?.serverNow?.millis?.minus(nowMs()) ?: 0L
            error = null
        }
    }

    BubblePage(contentPadding = contentPadding) {
        // Header row: left = Upcoming/Watching tabs; right = Refresh + Settings.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SegmentedToggle(
                options = listOf(
                    SegmentedChipOption(
                        key = "upcoming",
                        label = "Upcoming",
                        accent = GoldBright,
                        selected = scope == "upcoming",
                        onClick = { scope = "upcoming" },
                    ),
                    SegmentedChipOption(
                        key = "watching",
                        label = "Watching",
                        accent = RedBright,
                        selected = scope == "watching",
                        onClick = { scope = "watching" },
                    ),
                ),
                modifier = Modifier.weight(1f),
            )
            // Spins when a reload is kicked off, by tap or by the reload signal.
            RefreshSpinnerButton(
                modifier = Modifier.size(40.dp),
                reloadSignal = ReloadSignal.counter.collectAsStateWithLifecycle().value,
            ) {
                // This restarts the poll loop and also drives the PullTickBubble tick below.
                reloadKey++
            }
            if (onOpenSettings != null) {
                Spacer(Modifier.width(8.dp))
                GlyphButton(
                    glyph = Glyphs.Settings,
                    onClick = onOpenSettings,
                    accent = GoldBright,
                    modifier = Modifier.size(40.dp),
                )
            }
        }
        // Each change of reloadKey is a new tick for the bubble.
        PullTickBubble(tick = reloadKey, padding = 14.dp, maxDp = 56.dp, color = "gold") {
            when {
                // Error wins over the list. events is already empty whenever error is set.
                error != null -> Box(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // The delegated var cannot be smart-cast, so the null check above does not
                    // carry into this line.
                    Text(
                        error ?: "",
                        color = TextMuted,
                        fontSize = 13.sp,
                    )
                }
                events.isEmpty() -> Box(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    Text(
                        if (scope == "upcoming") "No upcoming streams" else "Nothing you're watching is live",
                        color = TextMuted,
                        fontSize = 13.sp,
                    )
                }
                else -> {
                    // Lazy so only the rows on screen are composed.
                    val ctx = LocalContext.current
                    // Captured when this branch first composes. A later change to the device time
                    // zone is not seen until it leaves and re-enters composition.
                    val deviceTz = remember { java.util.TimeZone.getDefault() }
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        contentPadding = PaddingValues(8.dp),
                    ) {
                        // Rows keep their state by event id. LazyColumn throws when two items
                        // share a key, so ids must be unique within a page.
                        items(events, key = { it.id }) { e ->
                            // Live when streaming, or when a not-yet-started event's
                            // scheduled time has passed on the skew-corrected clock.
                            val liveNow = e.live || (e.startedAt == null && e.scheduledAt.millis <= Clock.System.now().toEpochMilliseconds() + skewMs)
                            // Unlike liveNow, a set startedAt also counts, and a passed scheduled
                            // time counts even after the event has started.
                            val onStream = e.live || e.startedAt != null || (e.scheduledAt.millis <= Clock.System.now().toEpochMilliseconds() + skewMs)
                            // Tapping the tile calls `onEventClick` if the caller wired
                            // one, else expands the in-screen detail.
                            val open: () -> Unit = { if (onEventClick != null) onEventClick(e) else openEvent = e }
                            Column {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Rebuilt only when ctx, deviceTz or e change. scopeArr[0] is
                                    // read at long-press time, so the watching flag follows the
                                    // current tab, not the tab in use when the lambda was built.
                                    val clock = remember(ctx, deviceTz, e) {
                                        { onLongClick: () -> Unit ->
                                            ClockExercise.launch(
                                                ctx, e.id, e.displayName, e.startedAtMillis,
                                                e.startedAtMillis, firesAtMs(e), onLongClick,
                                                scopeArr[0] == "watching",
                                                e.channelImage, e.accentColors(),
                                            )
                                        }
                                    }
                                    // serverSkewMs lets the row's own time display use the same
                                    // corrected clock as liveNow.
                                    UpcomingRow(
                                        displayName = e.displayName,
                                        startedAtMillis = e.startedAtMillis,
                                        scheduledAtMillis = e.scheduledAtMillis,
                                        channelImage = e.channelImage,
                                        serverNow = e.serverNow,
                                        liveNow = liveNow,
                                        followed = e.followed,
                                        reminded = e.reminded,
                                        accentColors = e.accentColors(),
                                        liveViewers = e.liveViewers,
                                        delta = e.delta,
                                        lastSeenSecondsAgo = e.lastSeenSecondsAgo,
                                        reminderDelta = e.reminderDelta,
                                        reminderMillis = e.reminderMillis,
                                        serverSkewMs = skewMs,
                                        compact = false,
                                        onClick = open,
                                        onLongClick = clock,
                                        selected = openEvent?.id == e.id,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                                // The detail expands under the selected row.
                                if (openEvent?.id == e.id) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 8.dp, vertical = 4.dp),
                                    ) {
                                        // After a follow, the sheet closes and reloadKey is
                                        // bumped. That restarts the poll and ticks the bubble.
                                        DetailSheet(
                                            event = e,
                                            openEvent = openEvent,
                                            // watching mode paints rows as live, so the
                                            // sheet does too.
                                            forcedLive = scope == "watching",
                                            onClose = { openEvent = null },
                                            onWatch = {
                                                repo.followChannel(e.channelHandle)
                                                openEvent = null
                                                reloadKey++
                                            },
                                            onWatchStarted = { openEvent = null },
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RemindButton(repo: SleeplessRepository, e: UpcomingEvent, modifier: Modifier = Modifier, onChanged: (UpcomingEvent) -> Unit) {
    // Sets or clears the reminder on the server; shows an inline error on failure.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun toggle() {
        // Drops taps while a request is in flight, so set and clear never run at the same time for
        // one button.
        if (busy) return
        busy = true
        err = null
        // This scope is cancelled when RemindButton leaves composition, which also ends any
        // pending request.
        scope.launch {
            try {
                if (e.reminded) repo.clearReminder(e.id) else repo.setReminder(e.id)
                // e is not changed here. The caller must pass the copied event back in for the
                // button to switch labels.
                onChanged(e.copy(reminded = !e.reminded))
            } catch (ex: Exception) {
                // This fallback is used when the exception carries no message.
                err = ex.message ?: "Couldn't update the reminder"
            } finally {
                // Runs on success, failure and cancellation, so the button never stays busy.
                busy = false
            }
        }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (e.reminded) {
            // Reminder set — tapping clears it.
            SecondaryButton(
                label = "Reminder set",
                onClick = { toggle() },
                modifier = Modifier.fillMaxWidth(),
                busy = busy,
                icon = Icons.Filled.NotificationsActive,
            )
        } else {
            // No reminder — tapping sets it.
            PrimaryButton(
                label = "Notify me",
                onClick = { toggle() },
                modifier = Modifier.fillMaxWidth(),
                busy = busy,
                icon = Icons.Filled.Notifications,
            )
        }
        // The message stays under the button until the next toggle clears it.
        err?.let {
            Text(it, color = RedBright, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
