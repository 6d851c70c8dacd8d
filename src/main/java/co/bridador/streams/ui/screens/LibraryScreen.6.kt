package co.bridador.streams.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut

/** Channel row with avatar, subscriber count, live badge and a "Manage" link. */
@Composable
private fun MyChannelRow(repo: SleeplessRepository, c: Channel, onClick: () -> Unit) {
    // Keyed on c.image, so a changed image resets img to null and the previous channel's avatar
    // never shows while the new one resolves.
    var img by remember(c.image) { mutableStateOf<String?>(null) }
    // Resolution restarts only when c.image changes; until it finishes, Avatar gets null.
    LaunchedEffect(c.image) { img = repo.absolute(c.image) }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(img, c.name, 48.dp)
        Spacer(Modifier.width(14.dp))
        // The weight lets the name column take the leftover width, keeping the badge and "Manage"
        // pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(c.name, color = TextHi, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            Kicker("${compactCount(c.subscribers)} subscribers", color = TextMut)
        }
        // The spacer sits inside the branch, so non-live rows get no extra gap.
        if (c.isLive) { LiveBadge(); Spacer(Modifier.width(8.dp)) }
        Kicker("Manage", color = RedBright)
        // The null content description is deliberate because the "Manage" text already labels this
        // action.
        Icon(Icons.Filled.ChevronRight, null, tint = RedBright)
    }
}
