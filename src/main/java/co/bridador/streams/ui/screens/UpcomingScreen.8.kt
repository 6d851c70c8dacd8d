package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.cardRadius
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.monoLabel
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay

// This part of the top-level declarations in UpcomingScreen.kt holds the countdown poster card:
// a live countdown, a delayed due trigger and the event thumbnail. Members it uses but does not
// show here:
// rememberNow(): Long
// leftMillis(e: UpcomingEvent, skew: Long, now: Long): Long
// StateBadge(e: UpcomingEvent, modifier: Modifier = Modifier)
@Composable
private fun CountdownPoster(
    repo: SleeplessRepository,
    e: UpcomingEvent,
    skew: Long,
    onDue: (() -> Unit)? = null,
) {
    val now = rememberNow()
    val left = leftMillis(e, skew, now)
    // Fire onDue() once, 3s after the countdown reaches zero.
    val id = e.id
    // Keyed to the event id, so a different event starts with a fresh flag instead of inheriting a
    // spent one.
    val dueFired = remember(id) { mutableStateOf(false) }
    // Uses <= 0 rather than == 0, so a countdown that skips past zero between ticks still meets
    // the condition.
    if (left <= 0 && onDue != null && !dueFired.value) {
        LaunchedEffect(id) {
            dueFired.value = true
            delay(3_000)
            onDue()
        }
    }
    // A 16:9 ratio makes a 320dp-wide card 180dp tall.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(cardRadius))
            .background(surface2)
    ) {
        var thumb by remember(e.id) { mutableStateOf<String?>(null) }
        // Any failure from upcomingThumbUrl leaves thumb null, and the card then shows only the
        // surface2 background and scrim.
        LaunchedEffect(e.id) { thumb = runCatching { repo.upcomingThumbUrl(e) }.getOrNull() }
        if (thumb != null) {
            AsyncImage(fadeModel(thumb), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        // Box children stack in order, so this 62% ink layer sits over the thumbnail and under the
        // text column.
        Box(Modifier.fillMaxSize().background(ink.copy(alpha = 0.62f)))
        Column(
            Modifier
                .align(Alignment.Center)
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StateBadge(e)
            // The countdown is skipped for live events even if isUpcoming() is also true.
            if (!e.isLive() && e.isUpcoming()) {
                Spacer(Modifier.height(8.dp))
                Kicker(if (e.isPremiere()) "Premieres in" else "Starts in", color = textMut)
                Spacer(Modifier.height(4.dp))
                // When UpcomingTime.clock returns null, "Starting now" is shown instead.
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
