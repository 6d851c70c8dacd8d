package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.epochMillis
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.Outline
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.Surface1
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMuted
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.platformAccent
import co.bridador.streams.ui.theme.platformOrNull

@Composable fun UpcomingRail(repo: SleeplessRepository, nav: NavHostController) {
    var events by remember { mutableStateOf<List<UpcomingEvent>?>(null) }
    // Server-vs-local clock skew, sampled from the rail's feed response.
    var skew by remember { mutableStateOf(0L) }
    var open by remember { mutableStateOf<UpcomingEvent?>(null) }

    LaunchedEffect(repo.upcomingSupported) {
        // Only an explicit false skips the fetch; any other value still loads. Because the effect
        // is keyed on this flag, it restarts when the flag changes.
        if (repo.upcomingSupported == false) return@LaunchedEffect
        // A failed load is swallowed here, so events stays null and the rail stays hidden instead
        // of showing an error.
        runCatching {
            val loadedEvents = repo.upcoming("all")
            events = loadedEvents
            // Seed clock skew from the server time reported with the feed.
            skew = UpcomingTime.skewMillis(loadedEvents.firstOrNull()?.serverTime, epochMillis())
        }
    }

    val installedEvents = events
    // The rail draws nothing while loading, on failure, or when the feed is empty, so it takes no
    // space on the host screen.
    if (installedEvents.isNullOrEmpty()) return
    val now = epochMillis()
    // Only events that have not started yet stay in the rail, soonest first. The full screen keeps
    // the feed's own order and includes live events.
    val upcoming = installedEvents
        .filter { it.scheduledStart > now }
        .sortedBy { it.scheduledStart }
    if (upcoming.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            Modifier.padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.AccessTime, null, tint = SleeplessRed, modifier = Modifier.size(14.dp))
            Text(
                "COMING UP", style = MaterialTheme.typography.labelSmall,
                color = SleeplessRed, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
            )
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The keys are event ids, which must be unique within the list, since Compose lazy
            // lists reject duplicate keys.
            items(upcoming, key = { it.id }) { event ->
                UpcomingCard(event, repo, now, nav, skew, onClick = { open = event })
            }
        }
    }
    open?.let { event ->
        UpcomingSheet(
            repo,
            nav,
            event,
            skew,
            onDismiss = { open = null },
            onUpdate = { updated ->
                events = events?.map { if (it.id == updated.id) updated else it }
                open = updated
            },
        )
    }
}

@Composable fun UpcomingScreen(repo: SleeplessRepository, nav: NavHostController) {
    var scope by remember { mutableStateOf("all") }
    var events by remember { mutableStateOf<List<UpcomingEvent>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var skew by remember { mutableStateOf(0L) }
    var open by remember { mutableStateOf<UpcomingEvent?>(null) }
    var reload by remember { mutableStateOf(0) }
    // Bumping reload reruns the fetch even when the scope has not changed.
    LaunchedEffect(scope, reload) {
        // Clearing both before each fetch makes the screen show LoadingBox, not the previous
        // scope's list or error, while the new request runs.
        events = null
        error = null
        runCatching { repo.upcoming(scope) }
            .onSuccess {
                events = it
                // Seed clock skew from the server time reported with the feed.
                skew = UpcomingTime.skewMillis(it.firstOrNull()?.serverTime, epochMillis())
            }
            .onFailure { error = ApiErrors.message(it, "Couldn't load what's coming up.") }
    }
    val now = rememberNow()
    Column(Modifier.fillMaxSize().background(Ink)) {
        SleeplessTopBar("UPCOMING", onBack = { nav.popBackStack() }) {
            IconButton(onClick = { reload++ }) { Icon(Icons.Filled.Refresh, contentDescription = null) }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for ((key, label) in listOf("all" to "Everything", "subscriptions" to "Subscriptions")) {
                FilterChip(
                    selected = scope == key,
                    onClick = { scope = key },
                    label = { Text(label) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Surface2,
                        labelColor = TextSec,
                        selectedContainerColor = SleeplessRed,
                        selectedLabelColor = TextHi,
                    ),
                )
            }
        }
        val list = events
        when {
            error != null -> StateMessage("Couldn't load Upcoming", error, icon = Icons.Filled.Event, actionLabel = "Try again", onAction = { reload++ })
            list == null -> LoadingBox()
            // This check sits after the loading check and before the empty check, so a server
            // without the feature explains itself instead of saying nothing is scheduled.
            repo.upcomingSupported == false -> StateMessage(
                "Not on this server yet",
                "Scheduled streams and premieres show up here once the server is updated.",
                icon = Icons.Filled.Event,
            )
            list.isEmpty() -> StateMessage(
                if (scope == "subscriptions") "Nothing scheduled on your subscriptions" else "Nothing scheduled",
                "When a channel announces a live stream or a premiere, it shows up here with a countdown.",
                icon = Icons.Filled.Event,
            )
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp)) {
                items(list, key = { it.id }) { event ->
                    UpcomingCard(event, repo, now, nav, skew, onClick = { open = event })
                }
            }
        }
    }
    open?.let { e ->
        UpcomingSheet(repo, nav, e, skew, onDismiss = { open = null },
            // Keep the list in step with the event changed in the sheet.
            onUpdate = { u -> events = events?.map { if (it.id == u.id) u else it }; open = u })
    }
}

// An event stacks its countdown and its clock time vertically under its title and channel;
// both lines are muted once the event is live.
@Composable private fun UpcomingCard(
    event: UpcomingEvent, repo: SleeplessRepository, now: Long, nav: NavHostController,
    skew: Long, onClick: (() -> Unit)? = null,
) {
    // Live means now falls inside start..end inclusive when an end is known, otherwise anything at
    // or after the start. With start 1000 and end 2000, now 1500 is live but now 2500 is not, so
    // an ended event falls back to a countdown from its past start.
    val living = event.scheduledEnd?.let { e -> now in event.scheduledStart..e } ?: (now >= event.scheduledStart)
    // Only the countdown is corrected by the server skew; the clock time below shows the raw
    // scheduled start.
    val countdownText = if (living) "Live" else UpcomingTime.formatCountdown(event.scheduledStart, skew = skew)
    val clockText = UpcomingTime.formatClockTime(event.scheduledStart, timeZoneId = null)
    Row(
        Modifier
            .width(320.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Surface1)
            .border(1.dp, if (living) SleeplessRed.copy(alpha = 0.4f) else Outline, RoundedCornerShape(8.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null here means there is no usable thumbnail, and the placeholder branch is drawn
        // instead.
        val thumb = repo.recordingThumb(event.thumbnailUrl, 256)
        if (thumb != null) {
            // A 128dp width at 16:9 gives a 72dp-high thumbnail.
            Box(Modifier.width(128.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(5.dp))) {
                AuthImageAsync(
                    url = thumb, username = repo.username, password = repo.password, modifier = Modifier.fillMaxSize(),
                )
                if (event.videoDuration != null || living) {
                    Text(
                        text = if (living) "Live" else formatDurationTag(event.videoDuration ?: 0),
                        style = MaterialTheme.typography.labelSmall, color = Color.White, fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .align(Alignment.BottomStart).padding(2.dp)
                            .background(if (living) SleeplessRed else Color.Black.copy(alpha = 0.8f),
                                RoundedCornerShape(2.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                    )
                }
            }
        } else {
            // No thumbnail yet: a platform-colored placeholder rectangle instead of a blank 16:9 box.
            val placeholderAccent = platformAccent(platformOrNull(event.channel.platform))
            // The placeholder keeps the 16:9 shape at half size (64 by 36dp), which leaves more
            // room for the text column.
            Box(
                Modifier
                    .width(64.dp)
                    .height(36.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(placeholderAccent.copy(alpha = 0.5f)),
            )
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                event.title, style = MaterialTheme.typography.bodyMedium, color = TextHi,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Text(
                event.channel.displayName, style = MaterialTheme.typography.labelSmall, color = TextSec,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable {
                    // The Channels tab is brought up first (single top, so it is not stacked
                    // twice), then the channel route is pushed on top of it.
                    nav.navigate(Tab.CHANNELS) { launchSingleTop = true }
                    nav.navigate(Route.Channel(event.channel.id))
                },
            )
            // This when has no else, so a new ScheduleKind will not compile until it is given a
            // label here.
            val countdownLabel = when (event.scheduleKind) {
                ScheduleKind.RECURRING_WINDOW -> "On schedule"
                ScheduleKind.SCHEDULED_STREAM, ScheduleKind.PREMIERE, ScheduleKind.UNKNOWN -> null
            }
            if (countdownLabel != null) {
                Text(
                    countdownLabel, style = MaterialTheme.typography.bodySmall,
                    color = if (living) TextMuted else SleeplessRed, fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                countdownText, style = MaterialTheme.typography.bodySmall,
                color = if (living) TextMuted else SleeplessRed, fontWeight = FontWeight.SemiBold,
            )
            Text(
                clockText, style = MaterialTheme.typography.labelSmall, color = TextMuted,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
