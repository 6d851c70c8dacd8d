package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.epochMillis

// Upcoming rail: loads the events (all, or one channel's), keeps the clock skew and the
// open sheet, and lays out the row.
@Composable
fun UpcomingRail(repo: SleeplessRepository, nav: NavHostController, channelId: Int? = null) {
    // Keyed on channelId, so switching channel resets the list to empty and the rail hides until
    // the new load succeeds.
    val events = remember(channelId) { mutableStateOf<List<UpcomingEvent>>(emptyList()) }
    // Not keyed on channelId, so the previous skew applies until the new load succeeds.
    val skewMillis = remember { mutableStateOf(0L) }
    val open = remember { mutableStateOf<UpcomingEvent?>(null) }
    LaunchedEffect(channelId) {
        // A failed load leaves the list unchanged, so a first-load failure keeps the rail hidden.
        runCatching { if (channelId == null) repo.upcoming() else repo.channelUpcoming(channelId) }
            .onSuccess { list ->
                events.value = list.take(12)
                skewMillis.value = UpcomingTime.skewMillis(
                    list.firstOrNull()?.serverTime, epochMillis(),
                )
            }
    }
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
            // Ids must be unique within the list; LazyRow throws on duplicate keys.
            items(events.value, key = { it.id }) { ev ->
                // Tapping a card opens its sheet.
                UpcomingCard(
                    event = ev,
                    nowMillis = now,
                    skewMillis = skewMillis.value,
                    onClick = { open.value = ev },
                )
            }
        }
    }
    // While open, an onChange for an event outside the shown twelve updates only the sheet, since
    // the map finds no matching id.
    open.value?.let { ev ->
        UpcomingSheet(
            repo = repo,
            nav = nav,
            event = ev,
            skewMillis = skewMillis.value,
            onDismiss = { open.value = null },
            onChange = { fresh ->
                // Keep the rail in sync with the updated event.
                events.value = events.value.map { if (it.id == fresh.id) fresh else it }
                open.value = fresh
            },
        )
    }
}
