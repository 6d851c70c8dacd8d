/*
 * Shows a playlist's page and drives playlist playback on the watch page. PlaylistScreen loads the
 * playlist through the repository into a PlaylistState and draws one of four views: loading, gone,
 * failed or ready. Its rows and its Play all button navigate to the watch-playlist route with the
 * playlist id and a video id. On the watch page, PlaylistQueueSection reads a shared PlaylistQueue
 * to show the position, the next item and the countdown. PlaylistAutoAdvance polls the player and
 * writes that same queue's countdown, cancelled and endedHere fields. Both reach playNext, which
 * swaps the current watch entry for the next one.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.Playlists
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.playback.PlayerHost
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.brandCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Seconds counted down before the next playlist item starts on its own. */
private const val ADVANCE_SECONDS = 5

/** The playlist page (route playlist/{id}): its details and videos, each opening in the playlist's queue. */
@Composable
fun PlaylistScreen(repo: SleeplessRepository, nav: NavHostController, id: Int) {
    // Keyed on id, so opening another playlist starts again from Loading instead of briefly
    // showing the previous playlist's details.
    var state by remember(id) { mutableStateOf<PlaylistState>(PlaylistState.Loading) }
    val scope = rememberCoroutineScope()

    // Used by both the first load and the Failed view's retry. Each call launches a new request in
    // the composition's scope. The state is not set back to Loading, so a retry keeps the Failed
    // message on screen until the answer lands.
    fun load() {
        scope.launch {
            // A not-found error becomes Gone; any other error becomes Failed, which offers a retry.
            state =
                runCatching { repo.playlist(id) }
                    .map<PlaylistState, _> { PlaylistState.Ready(it) }
                    .getOrElse { e ->
                        if (ApiErrors.isNotFound(e)) PlaylistState.Gone
                        else PlaylistState.Failed(ApiErrors.message(e, "Couldn't load this playlist."))
                    }
        }
    }

    // Runs once per id, so recomposition alone never reloads.
    LaunchedEffect(id) { load() }

    Column(Modifier.fillMaxSize().background(Ink)) {
        SleeplessTopBar(title = "PLAYLIST", onBack = { nav.popBackStack() })
        // Copying state into s lets the is-checks smart-cast, so the Failed and Ready branches can
        // read their fields.
        when (val s = state) {
            PlaylistState.Loading -> LoadingBox()
            PlaylistState.Gone ->
                StateMessage(
                    title = "This playlist isn't here any more",
                    body = "It may have been deleted or made private.",
                    actionLabel = "Go back",
                    onAction = { nav.popBackStack() },
                )
            is PlaylistState.Failed ->
                StateMessage(
                    title = "Couldn't load this playlist",
                    body = s.message,
                    actionLabel = "Try again",
                    onAction = { load() },
                )
            is PlaylistState.Ready -> {
                val p = s.detail.playlist
                val videos = s.detail.videos
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                    item {
                        Column(Modifier.fillMaxWidth().padding(16.dp)) {
                            Text(p.title, color = TextHi, style = MaterialTheme.typography.titleLarge)
                            // The channel line and its tap target appear only when the playlist
                            // has a channel name. The link uses channelId as it stands.
                            p.channelName?.let { name ->
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    name,
                                    Modifier.clickable { nav.navigate(Dest.channel(p.channelId)) },
                                    color = TextSec,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            // A count of 1 gives "1 video"; 0 gives "0 videos" and 3 gives "3
                            // videos".
                            Kicker("${videos.size} video${if (videos.size == 1) "" else "s"}", color = TextMut)
                            // A null, empty or whitespace-only description is left out, together
                            // with its spacer.
                            p.description?.takeIf { it.isNotBlank() }?.let {
                                Spacer(Modifier.height(8.dp))
                                Text(it, color = TextSec, style = MaterialTheme.typography.bodyMedium)
                            }
                            // Play all starts at the first video. It is hidden for an empty list,
                            // where first() would throw.
                            if (videos.isNotEmpty()) {
                                Spacer(Modifier.height(12.dp))
                                PrimaryButton(
                                    "Play all",
                                    onClick = { nav.navigate(Dest.watchPlaylist(p.id, videos.first().id)) },
                                    icon = Icons.Filled.PlayArrow,
                                )
                            }
                        }
                    }
                    // The message row is added only for an empty list, and items below then adds
                    // no rows.
                    if (videos.isEmpty()) item(content = PlaylistScreenLambdas.emptyPlaylistMessage)
                    // Keying rows by video id keeps each row's remembered state with its video
                    // when the list changes. Ids must be unique within the list, or LazyColumn
                    // throws.
                    items(videos, key = { it.id }) { v ->
                        VideoRow(v, repo, { nav.navigate(Dest.watchPlaylist(p.id, v.id)) })
                    }
                }
            }
        }
    }
}

/**
 * The playlist card on the watch page: where this video sits in its playlist, what plays next
 * (with the auto-advance countdown and its Cancel), and a way to the playlist page.
 */
@Composable
fun PlaylistQueueSection(
    repo: SleeplessRepository,
    nav: NavHostController,
    queue: PlaylistQueue?,
    videoId: Int?,
) {
    // Nothing is drawn until a queue exists and its detail has loaded.
    val detail = queue?.detail ?: return
    val list = detail.playlist
    // With no current video id, neither next nor the position is known, so the card shows only the
    // kicker and the title.
    val next = videoId?.let { Playlists.nextAfter(detail.videos, it) }
    val at = videoId?.let { Playlists.positionOf(detail.videos, it) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).brandCard().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // For example, when at is 3 and the list holds 8 videos, the kicker reads
                // "PLAYLIST · 3 / 8".
                Kicker(
                    if (at != null) "PLAYLIST \u00b7 $at / ${detail.videos.size}" else "PLAYLIST",
                    color = TextMut,
                )
                Text(list.title, color = TextHi, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
            }
            TextButton(onClick = { nav.navigate(Dest.playlist(list.id)) }, content = PlaylistScreenLambdas.openPlaylistLabel)
        }
        if (next != null) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // countdown is non-null only while PlaylistAutoAdvance is counting down;
                    // otherwise the kicker reads plain "Up next".
                    val left = queue.countdown
                    Kicker(if (left != null) "Up next in ${left}s" else "Up next", color = if (left != null) RedBright else TextMut)
                    Text(next.title, color = TextSec, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                }
                if (queue.countdown != null) {
                    // Setting cancelled stops the countdown loop before it can navigate. Clearing
                    // countdown also ends the loop's condition and removes the label and this
                    // button.
                    TextButton(onClick = { queue.cancelled = true; queue.countdown = null }, content = PlaylistScreenLambdas.cancelLabel)
                }
                // The play button skips any countdown and takes the same replacing navigation as
                // the automatic advance.
                IconButton(onClick = { playNext(nav, list.id, next.id) }, content = PlaylistScreenLambdas.playNextIcon)
            }
        } else if (queue.endedHere) {
            Spacer(Modifier.height(8.dp))
            Kicker("End of playlist", color = TextMut)
        }
    }
}

/**
 * Watches this page's video and, when it plays to its end, counts down and opens the playlist's
 * next video if autoplay is on; at the last video it marks the queue as ended.
 */
@Composable
internal fun PlaylistAutoAdvance(
    nav: NavHostController,
    host: PlayerHost,
    queue: PlaylistQueue?,
    videoId: Int?,
    playerKey: String,
    autoplay: Boolean,
) {
    // Without a queue or a video id there is nothing to advance to, so no effect is started.
    if (queue == null || videoId == null) return
    // Lets the running loop see a changed autoplay setting without restarting the effect and
    // losing its play-state tracking.
    val autoplayNow by rememberUpdatedState(autoplay)
    // The effect restarts when the queue or the video changes, which cancels any countdown in
    // progress.
    LaunchedEffect(queue, videoId) {
        // wasPlaying holds the previous sample so that reachedEnd can compare one poll with the
        // next.
        var wasPlaying = host.engine.isPlaying
        while (true) {
            // Samples the player twice a second. The delay is also where the loop is cancelled
            // when the effect leaves.
            delay(500)
            // Another item playing (or nothing) is not this page's end.
            if (host.nowPlaying?.key != playerKey) continue
            val playing = host.engine.isPlaying
            if (Playlists.reachedEnd(wasPlaying, playing, host.engine.positionMs(), host.engine.durationMs())) {
                val detail = queue.detail
                val next = detail?.let { Playlists.nextAfter(it.videos, videoId) }
                // At the last video, nextAfter gives null and the queue is marked as ended. A
                // missing detail takes neither branch.
                if (detail != null && next == null) {
                    queue.endedHere = true
                } else if (detail != null && next != null && autoplayNow && !queue.cancelled) {
                    // Example: the countdown shows 5, 4, 3, 2, 1 and then 0, one second apart, and
                    // then navigates. A Cancel sets cancelled and clears countdown, so the loop
                    // exits at its next check without navigating.
                    queue.countdown = ADVANCE_SECONDS
                    while ((queue.countdown ?: 0) > 0 && !queue.cancelled) {
                        delay(1000)
                        // minus on null stays null, so a countdown cleared elsewhere ends the
                        // loop.
                        queue.countdown = queue.countdown?.minus(1)
                    }
                    if (!queue.cancelled) {
                        queue.countdown = null
                        playNext(nav, detail.playlist.id, next.id)
                    }
                }
            }
            // Reached only for this page's item. While another item plays, the continue above
            // leaves wasPlaying at its last value here.
            wasPlaying = playing
        }
    }
}

// Replaces this watch page with the playlist's next video, so the back stack doesn't grow per item.
private fun playNext(nav: NavHostController, listId: Int, videoId: Int) {
    // Popping up to the watch-playlist route, inclusive, removes the current watch-playlist entry
    // and anything above it before the next one is pushed.
    nav.navigate(Dest.watchPlaylist(listId, videoId)) {
        popUpTo(Dest.WATCH_PLAYLIST) { inclusive = true }
    }
}
