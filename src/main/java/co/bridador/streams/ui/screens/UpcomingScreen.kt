package co.bridador.streams.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.platform.epochMillis
import co.bridador.streams.platform.formatLocalDateTime
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.amber
import co.bridador.streams.ui.theme.lineLight
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.textHi
import kotlinx.coroutines.delay

/** Wall clock that ticks once a second, aligned to whole seconds. */
@Composable
private fun rememberNow(): Long {
    var now by remember { mutableStateOf(epochMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            // Sleeps to the next whole second, so ticks land on second boundaries: at 12_345_678
            // ms the delay is 1_000 - 678 = 322 ms.
            delay(1_000L - (epochMillis() % 1_000L))
            now = epochMillis()
        }
    }
    return now
}

private fun leftMillis(e: UpcomingEvent, skew: Long, now: Long): Long {
    // An unparseable start counts as now, giving 0 left. The result goes negative once the start
    // has passed.
    return (UpcomingTime.startMillis(e, skew) ?: now) - now
}

/**
 * Falls back to the raw startAt text when it does not parse.
 */
private fun localWhen(e: UpcomingEvent): String =
    UpcomingTime.parseIsoMillis(e.startAt)?.let(::formatLocalDateTime) ?: e.startAt

/** Live events go to their stream; yet-to-happen things can be set up. */

fun openEvent(nav: NavHostController, e: UpcomingEvent, showSheet: (UpcomingEvent) -> Unit) {
    // Order matters: a premiere that is live goes to the live stream, not to its video.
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
    when {
        e.isLive -> LiveBadge(modifier, label = "LIVE NOW")
        else -> Pill(
            text = UpcomingTime.badge(e),
            color = when {
                // Premiere is checked before "waiting", so a waiting premiere stays amber.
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
