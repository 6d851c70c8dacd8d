package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.Brand
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.SleeplessRedDeep
import co.bridador.streams.ui.theme.Surface2
import coil3.compose.AsyncImage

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
    // Keyed by event id so a new event starts from null instead of showing the previous event's
    // thumbnail.
    var thumb by remember(e.id) { mutableStateOf<String?>(null) }
    // A failed lookup becomes null, leaving the poster imageless. The effect reruns only when the
    // event id changes.
    LaunchedEffect(e.id) { thumb = runCatching { repo.upcomingThumbUrl(e) }.getOrNull() }
    Box(
        modifier = modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Surface2),
        contentAlignment = Alignment.TopStart,
    ) {
        // While the thumb is null or unresolved, only the Surface2 background and scrim show.
        thumb?.let {
            AsyncImage(model = it.fadeModel(),
                contentDescription = e.title,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Scrim so the corner pills stay readable over the thumbnail.
        Box(modifier = Modifier.fillMaxSize().background(Brand.posterScrim))
        // Box draws later children on top, so badges come after the scrim and stay above it.
        StateBadge(e, Modifier.align(Alignment.TopStart).padding(10.dp))
        // Marker for age-restricted events.
        if (e.ageRestricted) Pill("18+", SleeplessRedDeep, modifier = Modifier.align(Alignment.TopEnd).padding(10.dp), textColor = SleeplessRed)
        // Live events get no countdown chip, even if still flagged upcoming.
        if (!e.isLive && e.isUpcoming) {
            Pill(UpcomingTime.chip(leftMillis(e, skew, now)),
                modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp))
        }
    }
}
