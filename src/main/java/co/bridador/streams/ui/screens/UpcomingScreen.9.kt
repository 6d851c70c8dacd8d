package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.accent
import co.bridador.streams.ui.theme.borderSlate
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.surface3
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textLow
import co.bridador.streams.ui.theme.warnAmber
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

@Composable
fun UpcomingSheet(repo: SleeplessRepository, nav: NavHostController, event: UpcomingEvent, skew: Long, onDismiss: () -> Unit, onChanged: (UpcomingEvent) -> Unit) {
    // Keyed by event.id, so the local copy survives recomposition but starts fresh when a
    // different event is shown.
    var e by remember(event.id) { mutableStateOf(event) }
    // Keeps the local copy in step when the caller passes a newer instance of the same event;
    // refetched data can be overwritten this way.
    LaunchedEffect(event) { e = event }
    val scope = rememberCoroutineScope()
    // Refetch the event from the repository; on success the sheet state
    // is replaced and onChanged is notified. Failures are ignored.
    fun refresh() {
        scope.launch {
            // Any exception from the fetch is swallowed, so a failed refresh leaves the old values
            // on screen and onChanged is not called.
            runCatching { repo.upcomingEvent(e.id) }
                .onSuccess { refetched ->
                    e = refetched
                    onChanged(refetched)
                }
        }
    }
    // Opens fully expanded, with no half-height stop.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheet,
        containerColor = surface1,
        contentColor = textHi,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
            Text(e.title, color = textHi, fontWeight = FontWeight.Black, fontSize = 20.sp)
            Spacer(Modifier.height(10.dp))
            EventParticipants(
                participants = e.participants,
                rsvpCount = e.rsvpCount,
                dm = DM,
            )
            Spacer(Modifier.height(14.dp))
            if (!e.description.isNullOrBlank()) {
                e.description?.let { it?.let { it?.let { Text(it, color = textLow, fontSize = 13.sp) } } }
                Spacer(Modifier.height(12.dp))
            }
            EventUrlField(e.url)
            Spacer(Modifier.height(16.dp))
            // Reminder + RSVP as two equal-width pill buttons; each action
            // refetches the event afterwards.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                ReminderPillButton(
                    active = (e.reminderTime != null),
                    enabled = e.canRsvp,
                    accent = borderSlate,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        scope.launch {
                            when {
                                // The button toggles: an existing reminder is removed rather than
                                // replaced.
                                e.reminderTime != null -> repo.dismissReminder(e.id)
                                else -> {
                                    // The reminder fires 30 minutes before the event start; an
                                    // event at 20:00 gets a reminder stored for 19:30.
                                    val st = e.time.fromEpochMillis().minus(30, ChronoUnit.MINUTES).toNotificationStorageString()
                                    repo.setReminder(e.id, st)
                                }
                            }
                            // Runs only after the repository call returns normally; it launches
                            // its own coroutine, so the refetch is not awaited here.
                            refresh()
                        }
                    },
                )
                when {
                    // Checked before canRsvp, so the subscriber-only badge takes priority over the
                    // locked badge.
                    e.isRsvpProhibited -> StatusBadge(
                        label = "RSVP OPEN TO SUBS/CLUB MEMBERS ONLY",
                        accent = warnAmber,
                        modifier = Modifier.weight(1f),
                    )
                    !e.canRsvp -> StatusBadge(
                        label = "RSVP LOCKED",
                        accent = surface3,
                        modifier = Modifier.weight(1f),
                    )
                    else -> RsvpPillButton(
                        active = e.hasRsvp,
                        justRsvped = e.justRsvped,
                        accent = accent,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            scope.launch {
                                repo.rsvp(e.id)
                                refresh()
                            }
                        },
                    )
                }
            }
            EventHypeStats(
                hype = e.hype,
                mayAddComment = e.mayAddComment,
                commentsHref = e.comments ?: upcomingPageHref(e.url, e.type),
                dm = DM,
            )
        }
    }
}
