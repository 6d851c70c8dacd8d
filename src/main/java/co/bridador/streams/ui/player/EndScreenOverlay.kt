/*
 * Draws end-screen suggestion tiles over the player for the current track. EndScreenOverlay reads
 * the shared EndScreenSlot (its key and items), polls the engine for position and duration every
 * 400 ms, and passes them to StudioLogic.visibleEndScreen to choose which items are shown. The
 * chosen items are laid out two per row as Tile cards. Each Tile routes taps and Subscribe presses
 * back through the slot's nullable callbacks. Dismissal and polling state are keyed on the track
 * key, so each track starts fresh.
 */
package co.bridador.streams.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import co.bridador.streams.data.model.EndScreenItem
import co.bridador.streams.data.repo.StudioLogic
import co.bridador.streams.playback.PlayerHost
import co.bridador.streams.ui.theme.LineLight
import co.bridador.streams.ui.theme.MonoLabel
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.Surface3
import co.bridador.streams.ui.theme.TextMut
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * End-screen suggestion tiles shown over the player. Picks come from
 * EndScreenSlot and are shown only while the slot belongs to the current,
 * non-live track.
 */
@Composable
fun BoxScope.EndScreenOverlay(host: PlayerHost, fullscreen: Boolean) {
    // Null when nothing is playing, which leaves the item list empty.
    val key = host.nowPlaying?.key
    // Only the slot's own track shows its cards, and never a live stream.
    val all = if (key != null && key == EndScreenSlot.key && host.nowPlaying?.isLive != true) EndScreenSlot.items
        else emptyList()
    // Returning here, before any remember or LaunchedEffect, means the polling loop and its state
    // exist only while there are items; once the items go away, the effect leaves composition and
    // is cancelled.
    if (all.isEmpty()) return

    // Engine position polled every 400 ms.
    var pos by remember(key) { mutableStateOf(0.0) }
    // Both values are in seconds and stay 0.0 until the first poll.
    var dur by remember(key) { mutableStateOf(0.0) }
    // Dismissed for this track only; a new track key resets it.
    var dismissed by remember(key) { mutableStateOf(false) }
    // Keyed on the track key, so a track change cancels this loop and starts a new one against the
    // reset state; otherwise it runs until the overlay leaves composition.
    LaunchedEffect(key) {
        while (true) {
            // Millisecond values become fractional seconds, e.g. 93500 ms gives 93.5.
            pos = host.engine.positionMs() / 1000.0
            dur = host.engine.durationMs() / 1000.0
            // Seeking back more than 25 s before the end brings the cards back.
            if (dismissed && dur > 0 && dur - pos > 25) dismissed = false
            // Visibility driven by position can therefore lag playback by up to 0.4 s.
            delay(400)
        }
    }
    // An empty result, from dismissal or from StudioLogic.visibleEndScreen, hides the overlay
    // through the fade below.
    val shown = if (dismissed) emptyList() else StudioLogic.visibleEndScreen(all, pos, dur)
    // matchParentSize is available because the function extends BoxScope; it covers the player box
    // without changing that box's measured size.
    AnimatedVisibility(
        visible = shown.isNotEmpty(),
        modifier = Modifier.matchParentSize(),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // Scrim behind both the tiles and the dismiss button.
        Box(Modifier.fillMaxSize().background(Color(0x99000002))) {
            // Fullscreen gets more padding and a narrower column (78% of the width against 94%),
            // so the tiles sit further in from the edges.
            val pad = if (fullscreen) 24.dp else 10.dp
            Column(
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(if (fullscreen) 0.78f else 0.94f)
                    .padding(vertical = pad),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Pairs the items into rows, e.g. three items become [a, b] and [c].
                shown.chunked(2).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Equal weights split a full row evenly between its two tiles.
                        row.forEach { item ->
                            Box(Modifier.weight(1f)) {
                                Tile(item, fullscreen)
                            }
                        }
                        // An odd final tile keeps half the row, lined up with
                        // the tiles above it.
                        if (row.size == 1 && shown.size > 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            // Dismiss control; hides the cards for the current track.
            IconButton(
                onClick = { dismissed = true },
                Modifier
                    .align(Alignment.TopEnd).padding(6.dp).size(36.dp)
                    .clip(CircleShape).background(Color(0xB3000002)),
                content = EndScreenOverlayLambdas.hideEndScreenIcon,
            )
        }
    }
}

/** Single tile: thumbnail (16:9 for videos/playlists, round for channels) with
 *  the length pinned to its corner, and to the right the kind label + title —
 *  plus an inline Subscribe pill on channel tiles. */
@Composable
private fun Tile(item: EndScreenItem, fullscreen: Boolean) {
    // Keying on the item id replays the entry animation when a slot in the grid starts showing a
    // different item.
    val id = item.id
    var shown by remember(id) { mutableStateOf(false) }
    // Starting false and flipping to true after the first composition gives AnimatedVisibility a
    // false-to-true change, so fadeIn plus scaleIn actually plays; starting true would show the
    // tile without animating.
    LaunchedEffect(id) { shown = true }
    AnimatedVisibility(visible = shown, enter = fadeIn() + scaleIn(initialScale = 0.96f)) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xE60A080A))
                .border(1.dp, LineLight.copy(alpha = 0.25f), RoundedCornerShape(6.dp))
                .clickable(role = Role.Button, onClickLabel = "Open ${item.title}") {
                    // With no onTap registered, the tap has no effect.
                    EndScreenSlot.onTap?.invoke(item)
                }
                .padding(5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Channel tiles are the ones with kind "subscribe".
            val isChannel = item.kind == "subscribe"
            val thumbMod: Modifier = when {
                // Channels get a small round avatar with a red ring (34 dp, or 48 dp in
                // fullscreen); every other kind gets a 16:9 thumbnail at 42% of the tile width.
                isChannel -> Modifier.size(if (fullscreen) 48.dp else 34.dp).clip(CircleShape).border(2.dp, SleeplessRed, CircleShape)
                else -> Modifier.fillMaxWidth(0.42f).aspectRatio(16f / 9f).clip(RoundedCornerShape(4.dp))
            }
            Box(
                thumbMod.background(Surface3),
                contentAlignment = Alignment.Center,
            ) {
                val thumb = item.image
                // Without an image, a kind-specific icon is drawn on the Surface3 background;
                // unknown kinds fall back to the play icon.
                if (thumb != null)
                    AsyncImage(model = thumb, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                else
                    Icon(
                        when (item.kind) {
                            "subscribe" -> Icons.Default.Person
                            "playlist" -> Icons.AutoMirrored.Filled.PlaylistPlay
                            else -> Icons.Default.PlayArrow
                        }, null, tint = TextMut, modifier = Modifier.size(18.dp),
                    )
                val len = item.length
                // Videos and the best slot show their length in the corner.
                if ((item.kind == "video" || item.kind == "best") && (len ?: 0.0) > 0)
                    Text(
                        StudioLogic.clock(len ?: 0.0),
                        color = Color.White,
                        fontSize = 9.sp,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(2.dp).background(Color(0xCC000000)).padding(horizontal = 3.dp),
                    )
            }
            Spacer(Modifier.width(6.dp))
            // Weight 1f gives the text column whatever width remains after the thumbnail and the 6
            // dp spacer.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Kinds missing from KIND_LABEL produce an empty label instead of failing.
                Text(KIND_LABEL[item.kind].orEmpty(), color = RedBright, maxLines = 1, style = MonoLabel.copy(fontSize = 8.sp, letterSpacing = 0.14.em))
                // Channel titles are held to one line so the Subscribe pill fits underneath.
                Text(item.title, color = Color.White, fontSize = if (fullscreen) 14.sp else 11.sp, fontWeight = FontWeight.SemiBold,
                    lineHeight = if (fullscreen) 17.sp else 13.sp,
                    maxLines = if (isChannel) 1 else 2, overflow = TextOverflow.Ellipsis)
                if (isChannel) {
                    // A null subscribed value is treated as not subscribed.
                    val subbed = item.subscribed == true
                    Spacer(Modifier.height(3.dp))
                    // Pressing the pill asks for the opposite state (!subbed) through onSubscribe.
                    // The label only changes when item.subscribed changes, because the tile keeps
                    // no local copy.
                    Text(
                        if (subbed) "SUBSCRIBED" else "SUBSCRIBE",
                        color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.08.em,
                        modifier = Modifier
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (subbed) Surface3 else SleeplessRed)
                            .clickable(role = Role.Button) { EndScreenSlot.onSubscribe?.invoke(item, !subbed) }
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                } else if (item.subtitle.isNotBlank() && item.kind == "playlist") {
                    // The subtitle line appears only for playlists that have a non-blank subtitle.
                    Text(item.subtitle, color = TextMut, fontSize = 9.sp, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Kind-to-label table; "best" is shown as UP NEXT.
 */
private val KIND_LABEL = mapOf(
    "video" to "VIDEO",
    "best" to "UP NEXT",
    "playlist" to "PLAYLIST",
    "subscribe" to "CHANNEL",
)
