/*
 * Draws a video's interactive cards over the player. A coroutine reads the engine position about
 * every 400 ms into `pos`. The set of reached cards and the current teaser are worked out from
 * `pos` on each recomposition. While the panel is closed, a trigger button (with the teaser beside
 * it) is shown; while it is open, a side panel lists the cards as `CardRow` rows. Both `pos` and
 * `panel` are remembered per now-playing key, so they reset when the playing item changes.
 */
package co.bridador.streams.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import co.bridador.streams.data.model.VideoCard
import co.bridador.streams.playback.PlayerHost
import co.bridador.streams.ui.theme.Amber
import co.bridador.streams.ui.theme.Line
import co.bridador.streams.ui.theme.MonoLabel
import co.bridador.streams.ui.theme.Surface3
import co.bridador.streams.ui.theme.TextFaint
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * Teaser window in milliseconds; card starts and `pos` are in seconds, so the gap is multiplied by
 * 1000 before the comparison.
 */
private const val TEASER_MS = 6_000L

/**
 * Clickable interactive cards over the player. The most recently reached card shows a
 * brief overlay teaser; a button opens a viewer-side panel listing the cards.
 * Driven only by `host.cards` + engine position.
 */
@Composable
fun BoxScope.CardsOverlay(host: PlayerHost, fullscreen: Boolean) {
    // Cards count only when `cardsKey` matches the item now playing, so a list left over from
    // another item is ignored; with nothing playing, the list is empty.
    val key = host.nowPlaying?.key
    val cards = if (key != null && key == host.cardsKey) host.cards else emptyList()
    // Nothing below is composed while there are no cards, so no polling loop runs until a
    // matching, non-empty list appears.
    if (cards.isEmpty()) return

    // Playback position in seconds, starting at 0 for each new key until the first poll.
    var pos by remember(key) { mutableStateOf(0.0) }
    // Keyed on the item: the loop is cancelled when the key changes or the overlay leaves
    // composition, then restarts with the new key. Dividing by 1000.0 gives fractional seconds,
    // e.g. 35200 ms becomes 35.2.
    LaunchedEffect(key) {
        while (true) {
            pos = host.engine.positionMs() / 1000.0
            delay(400)
        }
    }
    var panel by remember(key) { mutableStateOf(false) }

    // `lastOrNull` takes the last reached card in list order, which is the latest by start time
    // only if the list is sorted by start.
    val reached = cards.filter { it.start <= pos }          // appeared so far
    val lastReached = reached.lastOrNull()                  // most recent card
    // Example: a card starting at 30 s with `pos` 35.2 gives 5200 < 6000, so the teaser shows; at
    // 36.4 it gives 6400 and the teaser hides. Because of the polling, it can hide up to about 400
    // ms late.
    val teaser = lastReached?.takeIf { (pos - it.start) * 1000 < TEASER_MS && pos >= it.start }

    // Wider edge inset in fullscreen, matching the larger top offset below.
    val pad = if (fullscreen) 20.dp else 8.dp

    // Anchored to the top-right corner of the player box, pushed down below the top edge by 56 dp
    // in fullscreen or 48 dp otherwise.
    Box(
        Modifier
            .align(Alignment.TopEnd)
            .padding(top = if (fullscreen) 56.dp else 48.dp, end = pad),
        contentAlignment = Alignment.TopStart,
    ) {
        // Trigger button + teaser to the left of it (only once a card was reached & panel closed).
        if (!panel && reached.isNotEmpty()) {
            // The teaser sits before the button in the row, so it appears to the left of the
            // button and slides out toward it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Brief teaser of the active card, slides away after a few seconds.
                AnimatedVisibility(
                    visible = teaser != null,
                    enter = slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn(initialAlpha = 0f),
                    exit = slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut(targetAlpha = 0f),
                ) {
                    // The text and its click target come only from a non-null teaser; tapping the
                    // teaser opens the panel just as the button does.
                    teaser?.let { c ->
                        // Human-readable teaser; fall back to the full title if the
                        // card has no teaser.
                        val txt = c.teaser ?: c.title
                        // Capped at 220 dp and one line, so a long teaser is ellipsised instead of
                        // pushing the button across the player.
                        Text(
                            txt,
                            modifier = Modifier
                                .widthIn(max = 220.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color(0xCC000002))
                                .clickable(role = Role.Button, onClickLabel = "Show cards") { panel = true }
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            color = Color.White,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                Spacer(Modifier.width(4.dp))
                // The content description carries the card count, e.g. "Show cards (3)" for three
                // cards.
                IconButton(
                    onClick = { panel = true },
                    modifier = Modifier.size(36.dp).clip(CircleShape).background(Color(0x99000002)),
                ) { Icon(Icons.Filled.Info, contentDescription = "Show cards (${cards.size})", modifier = Modifier.size(20.dp), tint = Color.White) }
            }
        }

        // Viewer-side panel listing the cards; tapping the scrim closes it.
        if (panel) {
            // The scrim fills the space the outer box allows and closes the panel on any tap that
            // reaches it.
            Box(
                Modifier.fillMaxSize().background(Color(0x66000000))
                    .clickable(onClickLabel = "Close cards") { panel = false },
            ) {
                // The panel is anchored to the right edge and takes 42% of the width in fullscreen
                // or 62% otherwise.
                Column(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .fillMaxWidth(if (fullscreen) 0.42f else 0.62f)
                        .background(Color(0xF2070606))
                        .border(1.dp, Line)
                        .clickable(enabled = false) { }, // swallow clicks inside so the scrim doesn't close it
                ) {
                    // A header row with the label in the weighted space, pushing the close button
                    // to the far right.
                    Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("CARDS", Modifier.weight(1f), color = TextHi,
                            style = MonoLabel.copy(fontSize = 12.sp, letterSpacing = 0.14.em))
                        IconButton(onClick = { panel = false }, modifier = Modifier.size(40.dp), content = CardsOverlayLambdas.closeCardsIcon)
                    }
                    LazyColumn(Modifier.fillMaxWidth()) {
                        // Keys must be unique card ids, because LazyColumn rejects duplicate keys.
                        // Tapping a row closes the panel and opens the card through host.onCard.
                        items(cards, key = { it.id }) { c -> CardRow(c) { panel = false; host.onCard?.invoke(c) } }
                    }
                }
            }
        }
    }
}

/**
 * One tappable row per card: a 16:9 thumbnail, a kind label, a title and an optional teaser line,
 * plus an open-in-browser icon for links. The whole row runs the `onClick` given by the caller.
 */
@Composable
private fun CardRow(c: VideoCard, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cover thumbnail, or a link icon when the card has no image.
        Box(
            Modifier.width(72.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(2.dp))
                .background(Surface3),
            contentAlignment = Alignment.Center,
        ) {
            val img = c.image
            if (img != null) {
                // Coil loads the image in the background and crops it to fill the 72 dp 16:9 box;
                // the `Surface3` background shows until the image arrives.
                AsyncImage(
                    model = img,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Filled.Link, contentDescription = null, modifier = Modifier.size(20.dp), tint = TextMut)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Kinds other than "video" and "channel" are all labelled LINK, but the trailing
            // browser icon below appears only for the exact kind "link".
            Text(
                when (c.kind) { "video" -> "VIDEO"; "channel" -> "CHANNEL"; else -> "LINK" },
                color = Amber, style = MonoLabel.copy(fontSize = 10.sp, letterSpacing = 0.14.em),
            )
            // The title may wrap to two lines before it is ellipsised.
            Text(c.title, color = TextHi, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // The teaser line is left out entirely when the card has none, so that row is shorter.
            c.teaser?.let { Text(it, color = TextMut, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
        }
        if (c.kind == "link") {
            Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Opens in browser", modifier = Modifier.size(16.dp), tint = TextFaint)
        }
    }
}
