/*
 * Composables for scheduled streams and premieres: a horizontal rail, a full list screen with an
 * Everything/Subscriptions filter, a bottom sheet with a countdown and reminder toggle, and a
 * premiere countdown panel. Each host loads or receives events from SleeplessRepository. It
 * derives a clock skew from an event's serverTime and gets a once-a-second `now` from rememberNow,
 * then hands both to cards and posters to compute time left. Taps on a card go through openEvent,
 * which navigates to playback or opens UpcomingSheet. Changes made in the sheet (a reminder toggle
 * or a refetch) flow back through onChanged callbacks, and the host swaps in the event with the
 * matching id.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.epochMillis
import co.bridador.streams.platform.formatLocalDateTime
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.Brand
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.SleeplessRedDeep
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.amber
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.cardRadius
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.line
import co.bridador.streams.ui.theme.lineLight
import co.bridador.streams.ui.theme.lineStrong
import co.bridador.streams.ui.theme.monoLabel
import co.bridador.streams.ui.theme.pressScale
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Wall clock that ticks once a second, aligned to whole seconds. */
@Composable
private fun rememberNow(): Long {
    // Seeded with the current time so the first composition already has a value before the ticking
    // loop starts.
    var now by remember { mutableStateOf(epochMillis()) }
    // Keyed on Unit, so the loop starts once per caller and is cancelled when that caller leaves
    // composition. Each caller runs its own ticker.
    LaunchedEffect(Unit) {
        while (true) {
            // Sleeps only until the next whole second and recomputes the wait on every pass. For
            // example, at …x.300 it waits 700 ms and wakes near …(x+1).000, so a late wake-up does
            // not drift the ticks.
            delay(1_000L - (epochMillis() % 1_000L))
            now = epochMillis()
        }
    }
    // Reading the state here makes the caller recompose on every tick, which is how countdowns
    // refresh.
    return now
}

/**
 * Milliseconds until the event starts, with skew passed through to UpcomingTime.startMillis. A
 * positive value is in the future; zero or negative means due. When no start time can be derived,
 * it falls back to `now`, giving 0. Example: start 10_000 and now 7_500 give 2_500.
 */
private fun leftMillis(e: UpcomingEvent, skew: Long, now: Long): Long {
    return (UpcomingTime.startMillis(e, skew) ?: now) - now
}

/**
 * Shows the start in local time when startAt parses as an ISO timestamp; otherwise the raw startAt
 * string is shown unchanged.
 */
private fun localWhen(e: UpcomingEvent): String =
    UpcomingTime.parseIsoMillis(e.startAt)?.let(::formatLocalDateTime) ?: e.startAt

/** Live events go to their stream; yet-to-happen things can be set up. */

fun openEvent(nav: NavHostController, e: UpcomingEvent, showSheet: (UpcomingEvent) -> Unit) {
    // Branch order matters. A live event goes to its stream even if it is also a premiere. A
    // premiere goes to the video player only when it is both "published" and has a videoId.
    // Everything else, including unpublished premieres and events that are no longer upcoming,
    // opens the sheet through showSheet.
    when {
        e.isLive -> nav.navigate(Dest.watchLive(e.channelId))
        // A published premiere replays like any video.
        e.isPremiere && e.state == "published" && e.videoId != null ->
            nav.navigate(Dest.watchVideo(e.videoId))
        else -> showSheet(e)
    }
}

@Composable
private fun StateBadge(
    e: UpcomingEvent,
    modifier: Modifier = Modifier,
) {
    // Live events get the live badge. Others get a pill whose text comes from UpcomingTime.badge.
    // For color, premiere amber wins over the red used for the "waiting" state, and any other
    // state is plain.
    when {
        e.isLive -> LiveBadge(modifier, label = "LIVE NOW")
        else -> Pill(
            text = UpcomingTime.badge(e),
            color = when {
                e.isPremiere -> amber
                e.state == "waiting" -> redBright
                else -> textHi
            },
            modifier = modifier,
            borderColor = if (e.isPremiere) amber.copy(alpha = 0.55f) else lineLight,
            icon = if (e.isPremiere) Icons.Filled.PlayArrow else Icons.Filled.Event,
        )
    }
}

/** 16:9 poster: resolved thumb under a scrim, state badge top-left, 18+ pill top-right,
 *  time chip bottom-right. Thumb lookup failures leave the poster without an image. */
@Composable
private fun EventPoster(
    repo: SleeplessRepository,
    e: UpcomingEvent,
    skew: Long,
    now: Long,
    modifier: Modifier = Modifier,
) {
    // Keyed on e.id, so a card reused for another event resets to no image and fetches again. Any
    // failure from upcomingThumbUrl becomes null, leaving only the Surface2 background.
    var thumb by remember(e.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(e.id) { thumb = runCatching { repo.upcomingThumbUrl(e) }.getOrNull() }
    Box(
        modifier = modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Surface2),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws children in order, so the image goes first and the scrim, badges and chips
        // paint over it.
        thumb?.let {
            AsyncImage(model = fadeModel(it),
                contentDescription = e.title,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Scrim so the corner pills stay readable over the thumbnail.
        Box(modifier = Modifier.fillMaxSize().background(Brand.PosterScrim))
        // The badge keeps its own padding inside the aligned corner so it does not touch the
        // poster edge.
        StateBadge(e, Modifier.align(Alignment.TopStart).padding(10.dp))
        // Marker for age-restricted events.
        if (e.ageRestricted) Pill("18+", SleeplessRedDeep, modifier = Modifier.align(Alignment.TopEnd).padding(10.dp), textColor = SleeplessRed)
        // The countdown chip appears only for events that are upcoming and not live. It uses the
        // shared `now`, so every card's chip changes on the same tick.
        if (!e.isLive && e.isUpcoming) {
            Pill(UpcomingTime.chip(leftMillis(e, skew, now)),
                modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp))
        }
    }
}

// Draws one upcoming event as a pressable card: the poster, then its title, channel and kicker.
@Composable
fun UpcomingCard(
    repo: SleeplessRepository,
    e: UpcomingEvent,
    skew: Long,
    now: Long,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // One interaction source feeds both pressScale and clickable, so the scale effect reacts to
    // the same presses the click handles. Indication is null, which leaves the scale as the only
    // press feedback.
    val press = remember { MutableInteractionSource() }
    Column(
        modifier
            .pressScale(press)
            .brandCard(border = if (e.isLive) lineStrong else line)
            .clickable(interactionSource = press, indication = null, onClickLabel = "Open", onClick = onClick),
    ) {
        // The poster receives the same skew and now as the card, so its chip matches the host's
        // clock.
        EventPoster(repo, e, skew, now)
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Text(e.title, color = textHi, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            Text(
                e.channelName,
                color = textSec,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            // Live events get a fixed call to action. Others show the local start time, with a
            // bell appended when the user has a reminder set.
            Kicker(
                if (e.isLive) "Live now · tap to watch" else localWhen(e) + if (e.reminded) " · 🔔" else "",
                color = if (e.isLive) redBright else textMut,
                maxLines = 1,
            )
        }
    }
}

// Upcoming rail: loads the events (all, or one channel's), keeps the clock skew and the
// open sheet, and lays out the row.
@Composable
fun UpcomingRail(repo: SleeplessRepository, nav: NavHostController, channelId: Int? = null) {
    // Keyed on channelId, so switching channels resets the list to empty and hides the rail until
    // the new load succeeds.
    val events = remember(channelId) { mutableStateOf<List<UpcomingEvent>>(emptyList()) }
    // Skew and the open sheet are not keyed on channelId. They persist across channel switches
    // until overwritten.
    val skewMillis = remember { mutableStateOf(0L) }
    val open = remember { mutableStateOf<UpcomingEvent?>(null) }
    // Failures are ignored, so the rail simply stays empty and hidden. Only the first 12 events
    // are kept. The skew is taken from the first item's serverTime, which is null when the list is
    // empty.
    LaunchedEffect(channelId) {
        runCatching { if (channelId == null) repo.upcoming() else repo.channelUpcoming(channelId) }
            .onSuccess { list ->
                events.value = list.take(12)
                skewMillis.value = UpcomingTime.skewMillis(
                    list.firstOrNull()?.serverTime, epochMillis(),
                )
            }
    }
    // An early return drops the whole section, header included, when there is nothing to show.
    // Because rememberNow is called after this point, the ticker only runs once events exist.
    if (events.value.isEmpty()) return
    val now = rememberNow()
    Column(Modifier.fillMaxWidth()) {
        SectionHeader(
            title = "Upcoming", actionText = "All",
            onSeeAll = { nav.navigate("upcoming") { launchSingleTop = true } },
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying items by id keeps each card's remembered state, such as its thumbnail,
            // attached to the same event across list updates.
            items(events.value, key = { it.id }) { ev ->
                // Tapping a card opens its sheet (a live one goes to its stream).
                UpcomingCard(
                    repo = repo,
                    e = ev,
                    skew = skewMillis.value,
                    now = now,
                    modifier = Modifier.width(280.dp),
                    onClick = { openEvent(nav, ev) { open.value = it } },
                )
            }
        }
    }
    // The sheet is composed outside the Column and exists only while `open` is non-null.
    // Dismissing it clears `open`.
    open.value?.let { ev ->
        UpcomingSheet(
            repo = repo,
            nav = nav,
            event = ev,
            skew = skewMillis.value,
            onDismiss = { open.value = null },
            onChanged = { fresh ->
                // Keep the rail in sync with the updated event.
                events.value = events.value.map { if (it.id == fresh.id) fresh else it }
                open.value = fresh
            },
        )
    }
}

@Composable fun UpcomingScreen(repo: SleeplessRepository, nav: NavHostController) {
    // Holds the scope key sent to repo.upcoming: either "all" or "subscriptions", as set by the
    // chips below.
    var scope by remember { mutableStateOf("all") }
    // A null list means loading. It is distinct from an empty list, which means loaded with
    // nothing scheduled.
    var events by remember { mutableStateOf<List<UpcomingEvent>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var skew by remember { mutableStateOf(0L) }
    var open by remember { mutableStateOf<UpcomingEvent?>(null) }
    // A counter used purely as an effect key. Incrementing it reruns the load even when the scope
    // has not changed.
    var reload by remember { mutableStateOf(0) }
    // Runs again whenever the scope or reload changes. The previous run is cancelled first, so a
    // stale response cannot land after a newer request starts.
    LaunchedEffect(scope, reload) {
        // Clearing both values before each load shows the spinner and hides any earlier error
        // while the request runs.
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
            // Refresh just bumps the reload counter and relies on the effect above.
            IconButton(onClick = { reload++ }) { Icon(Icons.Filled.Refresh, contentDescription = null) }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip is selected when its key equals the current scope. Tapping it sets the
            // scope, which restarts the load.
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
        // Checks run in order: error, then loading, then server support, then empty. Support is
        // compared with `== false`, so only an explicit false shows the "not on this server"
        // message. Null or true falls through to the list.
        when {
            error != null -> StateMessage("Couldn't load Upcoming", error, icon = Icons.Filled.Event, actionLabel = "Try again", onAction = { reload++ })
            list == null -> LoadingBox()
            repo.getUpcomingSupported() == false -> StateMessage(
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
                // Keyed by id, like the rail, so card state follows its event when the list
                // changes.
                items(list, key = { it.id }) { event ->
                    UpcomingCard(repo, event, skew, now, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), onClick = { openEvent(nav, event) { open = it } })
                }
            }
        }
    }
    open?.let { e ->
        UpcomingSheet(repo, nav, e, skew, onDismiss = { open = null },
            // Keep the list in step with the event changed in the sheet.
            onChanged = { u -> events = events?.map { if (it.id == u.id) u else it }; open = u })
    }
}

@Composable
private fun RemindButton(repo: SleeplessRepository, e: UpcomingEvent, modifier: Modifier = Modifier, onChanged: (UpcomingEvent) -> Unit) {
    // Sets or clears the reminder on the server; shows an inline error on failure.
    val busyState = remember { mutableStateOf(false) }
    // Holds the message from the last failed toggle. It is cleared when the next toggle starts.
    val errState = remember { mutableStateOf<String?>(null) }
    val busy by busyState
    val err by errState
    val scope = rememberCoroutineScope()

    // Both button variants share this one toggle, which passes the mutable states so remindToggle
    // can flip them.
    fun toggle() = remindToggle(scope, busyState, errState, repo, e, onChanged)

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The variant depends on the event passed in. It only switches after the caller hands back
        // a new event through onChanged.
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
        // Any error shows under whichever button is visible.
        err?.let {
            Text(it, color = RedBright, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

// Reminder button toggle: sets or clears the reminder on an event, using the button's busy and
// error states.

/** Toggle the reminder for [event]; does nothing while a previous toggle is still running. */
private fun remindToggle(
    scope: kotlinx.coroutines.CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    repo: co.bridador.streams.data.repo.SleeplessRepository,
    event: co.bridador.streams.data.model.UpcomingEvent,
    onChanged: (co.bridador.streams.data.model.UpcomingEvent) -> Unit,
) {
    var remindBusy by busyState
    var remindError by errorState
    // While a request is in flight, further taps return at once. Busy is set before launching, so
    // a second tap in the same frame already sees it.
    if (remindBusy) return
    remindBusy = true
    remindError = null
    scope.launch {
        // Sends the opposite of the current flag. On success, only reminded and reminderCount are
        // copied from the response onto the existing event; all other fields are kept.
        runCatching { repo.setReminder(event.id, !event.reminded) }
            .onSuccess { onChanged(event.copy(reminded = it.reminded, reminderCount = it.reminderCount)) }
            .onFailure {
                remindError =
                    co.bridador.streams.data.ApiErrors.message(it, "Couldn't change the reminder.")
            }
        // Busy is cleared after both success and failure, because runCatching absorbs the failure
        // before this line runs.
        remindBusy = false
    }
}

// The countdown poster card: a live countdown, a delayed due trigger and the event thumbnail.
@Composable
private fun CountdownPoster(
    repo: SleeplessRepository,
    e: UpcomingEvent,
    skew: Long,
    onDue: (() -> Unit)? = null,
) {
    val now = rememberNow()
    // Recomputed on every tick of this poster's own clock.
    val left = leftMillis(e, skew, now)
    // Fire onDue() once, 3s after the countdown reaches zero.
    val id = e.id
    // Keyed on the event id, so the flag belongs to one event and a new id starts fresh.
    val dueFired = remember(id) { mutableStateOf(false) }
    if (left <= 0 && onDue != null && !dueFired.value) {
        LaunchedEffect(id) {
            dueFired.value = true
            delay(3_000)
            onDue()
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(cardRadius))
            .background(surface2)
    ) {
        // Same thumbnail lookup as EventPoster: keyed on id, with failures giving no image.
        var thumb by remember(e.id) { mutableStateOf<String?>(null) }
        LaunchedEffect(e.id) { thumb = runCatching { repo.upcomingThumbUrl(e) }.getOrNull() }
        if (thumb != null) {
            AsyncImage(fadeModel(thumb), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // A fixed dark overlay at 0.62 alpha keeps the centered countdown readable over any
        // thumbnail.
        Box(Modifier.fillMaxSize().background(ink.copy(alpha = 0.62f)))
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // StateBadge is the same badge used on the card posters.
            StateBadge(e)
            // The countdown is skipped for live events even if isUpcoming is also true.
            if (!e.isLive && e.isUpcoming) {
                Spacer(Modifier.height(8.dp))
                // The label reads "Premieres in" or "Starts in" depending on whether the event is
                // a premiere.
                Kicker(if (e.isPremiere) "Premieres in" else "Starts in", color = textMut)
                Spacer(Modifier.height(4.dp))
                Text(
                    UpcomingTime.clock(left) ?: "Starting now",
                    color = textHi,
                    textAlign = TextAlign.Center,
                    style = monoLabel.copy(fontSize = 30.sp, letterSpacing = 1.sp),
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpcomingSheet(repo: SleeplessRepository, nav: NavHostController, event: UpcomingEvent, skew: Long, onDismiss: () -> Unit, onChanged: (UpcomingEvent) -> Unit) {
    // The sheet keeps its own copy, keyed on id. The effect below copies in any new event object
    // the parent passes, so parent updates and sheet-local updates land in the same state.
    val e = remember(event.id) { mutableStateOf(event) }
    LaunchedEffect(event) { e.value = event }
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded opens the sheet straight to full height.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheet,
        containerColor = surface1,
        contentColor = textHi,
    ) {
        // The sheet's coroutine scope is passed down, so refetches started inside are cancelled
        // when the sheet leaves composition.
        UpcomingSheetContent(repo, skew, scope, e, onChanged, onDismiss, nav)
    }
}

// Refetch the event from the repository; on success the sheet state
// is replaced and onChanged is notified. Failures are ignored.
private fun refreshUpcomingSheet(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    eventState: MutableState<UpcomingEvent>,
    onChanged: (UpcomingEvent) -> Unit,
) {
    // On failure nothing changes, and the state keeps the previous event.
    scope.launch {
        runCatching { repo.upcomingEvent(eventState.value.id) }
            .onSuccess { refetched ->
                eventState.value = refetched
                // The state is written before onChanged, so the sheet shows the refetched event
                // even if the parent does nothing with the callback.
                onChanged(refetched)
            }
    }
}

// Content of the upcoming-event bottom sheet: countdown, title, channel row and the action for the event's state.
@Composable
private fun UpcomingSheetContent(
    repo: SleeplessRepository,
    skew: Long,
    scope: CoroutineScope,
    eventState: MutableState<UpcomingEvent>,
    onChanged: (UpcomingEvent) -> Unit,
    onDismiss: () -> Unit,
    nav: NavHostController,
) {
    // Reading the state here recomposes the content whenever a refetch or reminder toggle replaces
    // the event.
    val e = eventState.value
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
    ) {
        // The trailing lambda is the poster's onDue, which refetches this event.
        CountdownPoster(repo, e, skew) {
            refreshUpcomingSheet(scope, repo, eventState, onChanged)
        }
        Spacer(Modifier.height(14.dp))
        Text(e.title, color = textHi, style = MaterialTheme.typography.titleMedium.copy(fontSize = 20.sp, lineHeight = 26.sp))
        Spacer(Modifier.height(4.dp))
        Kicker(localWhen(e), color = textMut, maxLines = 2)
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(buttonRadius))
                .clickable { onDismiss(); nav.navigate(Dest.channel(e.channelId)) }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val channelId = e.channelId
            val avatar = remember(channelId) { mutableStateOf<String?>(null) }
            // Keyed on channelId, so the channel is fetched again only when it changes. The avatar
            // stays null until the lookup finishes.
            LaunchedEffect(channelId) { avatar.value = repo.absolute(repo.channel(channelId).image) }
            Avatar(avatar.value, e.channelName, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(e.channelName, color = textHi, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The waiting count appears only when positive, formatted by compactCount.
                if (e.reminderCount > 0) Kicker("${compactCount(e.reminderCount)} waiting", color = textMut)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Copied into a local so the non-null check below smart-casts for use inside the click
        // lambda.
        val vid = e.videoId
        // Uses the same precedence as openEvent: live first, then a published premiere with a
        // video, then upcoming events get the reminder button. Anything else gets the ended
        // message.
        when {
            e.isLive -> PrimaryButton(
                text = "● Watch live",
                onClick = { onDismiss(); nav.navigate(Dest.watchLive(e.channelId)) },
                modifier = Modifier.fillMaxWidth(),
            )

            e.isPremiere && e.state == "published" && vid != null -> PrimaryButton(
                text = "Watch now",
                onClick = { onDismiss(); nav.navigate(Dest.watchVideo(vid)) },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.PlayArrow,
            )

            // The new event is written to the sheet state and also reported to the host list.
            e.isUpcoming -> RemindButton(repo, e, Modifier.fillMaxWidth()) {
                eventState.value = it; onChanged(it)
            }

            else -> Text("This one isn't happening anymore.", color = textMut, style = MaterialTheme.typography.bodyMedium)
        }
        // The description block, spacer included, is skipped when the text is blank or only
        // whitespace.
        if (e.description.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(e.description, color = textSec, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// The premiere countdown panel. It shows the premiere's title, channel, time-to-start
// and description, and reacts when it is published.
@Composable
fun PremiereCountdownPanel(
    repo: SleeplessRepository, nav: NavHostController,
    premiere: UpcomingEvent, onReady: () -> Unit,
) {
    // Keyed on the premiere id. Later premiere values with the same id do not replace it; updates
    // come only from the reminder button and the countdown refetch.
    val e = remember(premiere.id) { mutableStateOf(premiere) }
    // Computed once per premiere id from the premiere's own serverTime, not from a feed.
    val skew = remember(premiere.id) {
        UpcomingTime.skewMillis(premiere.serverTime, epochMillis())
    }
    val scope = rememberCoroutineScope()
    // Flip the viewer over the moment the premiere is published.
    LaunchedEffect(e.value.state) {
        if (e.value.state == "published") onReady()
    }
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // The onDue callback refetches into `e` and may call onReady.
        CountdownPoster(repo, e.value, skew) { onCountdownDue(scope, repo, onReady, e) }
        Spacer(Modifier.height(14.dp))
        Text(e.value.title, color = textHi,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 20.sp, lineHeight = 26.sp))
        Spacer(Modifier.height(4.dp))
        // The arguments are positional: default modifier, amber color, and at most two lines.
        Kicker("Premiere · ${localWhen(e.value)}", Modifier, amber, 2)
        Spacer(Modifier.height(4.dp))
        Text(e.value.channelName, color = textSec, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.clickable { nav.navigate(Dest.channel(e.value.channelId)) })
        Spacer(Modifier.height(14.dp))
        if (e.value.isUpcoming) {
            // A reminder change only updates the panel's local copy and is not reported to any
            // caller.
            RemindButton(repo, e.value, Modifier.fillMaxWidth()) { e.value = it }
        }
        if (e.value.description.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(e.value.description, color = textSec, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// The countdown reached zero: fetch the premiere again. A published premiere flips the viewer
// over through the panel's state effect; one that went live hands over to playback here.
private fun onCountdownDue(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    onReady: () -> Unit,
    e: MutableState<UpcomingEvent>,
) {
    // refreshUpcomingSheet writes the refetched event into `e` before this callback runs. That is
    // why a "published" state reaches the effect above, while this callback only has to handle the
    // live case.
    refreshUpcomingSheet(scope, repo, e) { if (it.isLive) onReady() }
}
