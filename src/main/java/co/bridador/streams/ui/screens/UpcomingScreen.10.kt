package co.bridador.streams.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec
import kotlinx.coroutines.CoroutineScope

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
    // Read once per composition; assigning eventState elsewhere recomposes the sheet with the new
    // event.
    val e = eventState.value
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
    ) {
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
            // Keyed by channelId, so the avatar URL resets to null and is fetched again when the
            // channel changes. A null lookup leaves it null.
            val avatar = remember(channelId) { mutableStateOf<String?>(null) }
            LaunchedEffect(channelId) { avatar.value = repo.channel(channelId)?.avatarUrl }
            Avatar(avatar.value, e.channelName, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(e.channelName, color = textHi, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Hidden when there are no reminders.
                if (e.reminderCount > 0) Kicker("${compactCount(e.reminderCount)} waiting", color = textMut)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Copied to a local so the null check smart-casts and the non-null id is what the onClick
        // lambda captures.
        val vid = e.videoId
        // First match wins: a live event always gets the live button, even if the later checks
        // would also pass.
        when {
            e.isLive() -> PrimaryButton(
                text = "● Watch live",
                onClick = { onDismiss(); nav.navigate(Dest.watchLive(e.channelId)) },
                modifier = Modifier.fillMaxWidth(),
            )

            // A published premiere without a video id falls through to the upcoming check, then to
            // the closing message.
            e.isPremiere() && e.state == "published" && vid != null -> PrimaryButton(
                text = "Watch now",
                onClick = { onDismiss(); nav.navigate(Dest.watchVideo(vid)) },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.PlayArrow,
            )

            // Writing the returned event into eventState recomposes this sheet with it, and
            // onChanged passes it to the caller.
            e.isUpcoming() -> RemindButton(repo, e, Modifier.fillMaxWidth()) {
                eventState.value = it; onChanged(it)
            }

            else -> Text("This one isn't happening anymore.", color = textMut, style = MaterialTheme.typography.bodyMedium)
        }
        // A blank description drops its spacer too.
        if (e.description.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(e.description, color = textSec, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
