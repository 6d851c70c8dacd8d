package co.bridador.streams.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.line
import co.bridador.streams.ui.theme.lineStrong
import co.bridador.streams.ui.theme.pressScale
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec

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
    // One remembered source is shared by pressScale and clickable, so the scale follows the same
    // presses that trigger onClick.
    val press = remember { MutableInteractionSource() }
    // The ripple is turned off (indication = null), so pressScale is the only press feedback, and
    // a live event gets the stronger border.
    Column(
        modifier
            .pressScale(press)
            .brandCard(border = if (e.isLive()) lineStrong else line)
            .clickable(interactionSource = press, indication = null, onClickLabel = "Open", onClick = onClick),
    ) {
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
            // A live event shows only the watch prompt in red, so the reminder bell is added to
            // the local time only when the event is not live; the inner if applies to the bell
            // suffix, not to the whole string.
            Kicker(
                if (e.isLive()) "Live now · tap to watch" else localWhen(e) + if (e.reminded) " · 🔔" else "",
                color = if (e.isLive()) redBright else textMut,
                maxLines = 1,
            )
        }
    }
}
