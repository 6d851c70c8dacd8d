package co.bridador.streams.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.epochMillis
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.amber
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textSec

// The premiere countdown panel. It shows the premiere's title, channel, time-to-start
// and description, and reacts when it is published.
@Composable
fun PremiereCountdownPanel(
    repo: SleeplessRepository, nav: NavHostController,
    premiere: UpcomingEvent, onReady: () -> Unit,
) {
    // Local copy keyed by id; a new premiere object with the same id does not replace it.
    val e = remember(premiere.id) { mutableStateOf(premiere) }
    // Computed once per premiere id from the server time and the local clock at first composition,
    // so recompositions never re-measure the offset.
    val skew = remember(premiere.id) {
        UpcomingTime.skewMillis(premiere.serverTime, epochMillis())
    }
    val scope = rememberCoroutineScope()
    // Flip the viewer over the moment the premiere is published.
    LaunchedEffect(e.value.state) {
        // Runs again only when the state changes, so onReady fires once per change and immediately
        // if the premiere is already published on entry.
        if (e.value.state == "published") onReady()
    }
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // The scope is cancelled when this panel leaves composition.
        CountdownPoster(repo, e.value, skew) { onCountdownDue(scope, repo, onReady, e) }
        Spacer(Modifier.height(14.dp))
        Text(e.value.title, color = textHi,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 20.sp, lineHeight = 26.sp))
        Spacer(Modifier.height(4.dp))
        Kicker("Premiere · ${localWhen(e.value)}", Modifier, amber, 2)
        Spacer(Modifier.height(4.dp))
        Text(e.value.channelName, color = textSec, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.clickable { nav.navigate(Dest.channel(e.value.channelId)) })
        Spacer(Modifier.height(14.dp))
        if (e.value.isUpcoming) {
            RemindButton(repo, e.value, Modifier.fillMaxWidth()) { e.value = it }
        }
        // The spacer sits inside the check so a blank description leaves no trailing gap.
        if (e.value.description.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(e.value.description, color = textSec, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
