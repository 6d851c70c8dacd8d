/*
 * Shows a topic page and a streamer page, each found by id in the directory and drawn from one
 * shared loader. rememberDirectoryEntry keeps a Loaded state per id, starts the first load when
 * the id appears or changes, and returns the state with a reload function. Each screen switches on
 * that state: Ready draws a lazy list of rows, Failed shows the error with "Try again" wired to
 * reload, Missing shows a not-found message with no retry, and anything else shows a spinner. The
 * top bar's title stays empty until the entry is ready.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.Directory
import co.bridador.streams.data.model.Streamer
import co.bridador.streams.data.model.Topic
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.TextHi
import kotlinx.coroutines.launch

/*
 * The browse pages reached from a card's menu: one topic (its channels and public videos) and one
 * streamer (their channels). Both read the cached directory, which comes sorted: live channels
 * first, then by name; a topic's videos newest first.
 */

/**
 * Finds one entry of the directory: first in the cached copy, then, when it is not there, in a
 * fresh one. Missing when neither has it.
 */
@Composable
private fun <T : Any> rememberDirectoryEntry(
    repo: SleeplessRepository,
    id: Int,
    what: String,
    pick: (Directory, Int) -> T?,
): Pair<Loaded<T>, () -> Unit> {
    // Keyed on id, so a new id starts again at Loading instead of briefly showing the previous
    // entry.
    var state by remember(id) { mutableStateOf<Loaded<T>>(Loaded.Loading) }
    // The scope belongs to this composition, so a load still running when the screen leaves is
    // cancelled with it.
    val scope = rememberCoroutineScope()
    // The same function serves as the first load and as the retry; setting Loading first swaps the
    // error message for the spinner while the retry runs.
    fun load() {
        state = Loaded.Loading
        scope.launch {
            // The fresh directory is fetched only when pick finds nothing in the cached one. For
            // example, id 7 missing from the cache but present in the fresh copy gives Ready, and
            // missing from both gives Missing. If the cached call throws, the fresh one is not
            // tried, and the error becomes Failed with ApiErrors' text, falling back to "Couldn't
            // load this topic." or "Couldn't load this streamer.".
            state = runCatching { pick(repo.directory(false), id) ?: pick(repo.directory(true), id) }
                .fold(
                    { found -> if (found != null) Loaded.Ready(found) else Loaded.Missing },
                    { Loaded.Failed(ApiErrors.message(it, "Couldn't load this $what.")) },
                )
        }
    }
    // Runs on first composition and again whenever id changes; the state above has already been
    // reset to Loading by then.
    LaunchedEffect(id) { load() }
    // The function reference is what the Failed branches pass as onAction.
    return state to ::load
}

/** A topic: its channels, then its public videos. */
@Composable
fun TopicScreen(repo: SleeplessRepository, nav: NavHostController, id: Int) {
    // Takes the first topic whose id matches; none gives null, which leads to the fresh lookup and
    // then to Missing.
    val (state, reload) = rememberDirectoryEntry(repo, id, "topic") { d, key -> d.topics.firstOrNull { it.id == key } }
    val open: (String) -> Unit = { nav.navigate(it) }

    Column(Modifier.fillMaxSize().background(Ink)) {
        // While the title is empty, the top bar shows the crumb "TOPIC" as its title instead of as
        // a kicker.
        SleeplessTopBar(
            title = (state as? Loaded.Ready<Topic>)?.data?.name.orEmpty(),
            crumb = "TOPIC",
            onBack = { nav.popBackStack() },
        )
        when (state) {
            is Loaded.Ready<Topic> -> {
                val topic = state.data
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp)) {
                    // The channels header and rows appear only when there are channels, but the
                    // videos header below is always drawn.
                    if (topic.channels.isNotEmpty()) {
                        item(content = BrowseScreensLambdas.channelsHeader)
                        // Keys carry a prefix because lazy-list keys must be unique across the
                        // whole list: channel 5 and video 5 become "ch-5" and "v-5" rather than
                        // both being 5.
                        items(topic.channels, key = { "ch-${it.id}" }) { ChannelRow(it, repo, open) }
                    }
                    item(content = BrowseScreensLambdas.videosHeader)
                    // An empty video list shows one message item in place of the rows, and the
                    // message points up to the channels.
                    if (topic.videos.isEmpty()) {
                        item(content = BrowseScreensLambdas.emptyTopicMessage)
                    }
                    items(topic.videos, key = { "v-${it.id}" }) { VideoRow(it, repo, open) }
                }
            }
            is Loaded.Failed -> StateMessage(
                title = "Couldn't load this topic",
                body = state.message,
                actionLabel = "Try again",
                onAction = reload,
            )
            // Missing has no action, since a reload would repeat the same two lookups.
            Loaded.Missing -> StateMessage(
                title = "Topic not found",
                body = "It may have been removed, or it has no public channels yet.",
                icon = Icons.Filled.Category,
            )
            else -> LoadingBox()
        }
    }
}

/** A streamer: who they are and their channels. */
@Composable
fun StreamerScreen(repo: SleeplessRepository, nav: NavHostController, id: Int) {
    // The same lookup as the topic page, but over the directory's streamers.
    val (state, reload) = rememberDirectoryEntry(repo, id, "streamer") { d, key -> d.streamers.firstOrNull { it.id == key } }
    val open: (String) -> Unit = { nav.navigate(it) }

    Column(Modifier.fillMaxSize().background(Ink)) {
        SleeplessTopBar(
            title = (state as? Loaded.Ready<Streamer>)?.data?.name.orEmpty(),
            crumb = "STREAMER",
            onBack = { nav.popBackStack() },
        )
        when (state) {
            is Loaded.Ready<Streamer> -> {
                val streamer = state.data
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp)) {
                    // The header always comes first, and the channels header always follows, even
                    // when there are no channels.
                    item { StreamerHeader(streamer) }
                    item(content = BrowseScreensLambdas.channelsHeader)
                    items(streamer.channels, key = { "ch-${it.id}" }) { ChannelRow(it, repo, open) }
                }
            }
            is Loaded.Failed -> StateMessage(
                title = "Couldn't load this streamer",
                body = state.message,
                actionLabel = "Try again",
                onAction = reload,
            )
            Loaded.Missing -> StateMessage(
                title = "Streamer not found",
                body = "They may have no public channels right now.",
                icon = Icons.Filled.Person,
            )
            else -> LoadingBox()
        }
    }
}

/** The streamer's avatar and name, their channel count, and the live badge while any is live. */
@Composable
private fun StreamerHeader(streamer: Streamer) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(url = streamer.avatar, name = streamer.name, size = 64.dp)
        Spacer(Modifier.width(14.dp))
        // The weight makes the name column take the remaining width, which pushes the live badge
        // to the row's end.
        Column(Modifier.weight(1f)) {
            Text(streamer.name, style = MaterialTheme.typography.titleLarge, color = TextHi, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            // Singular only for exactly one channel; zero gives "0 CHANNELS".
            Kicker(if (streamer.channels.size == 1) "1 CHANNEL" else "${streamer.channels.size} CHANNELS")
        }
        // The badge follows the streamer's own isLive flag.
        if (streamer.isLive) LiveBadge()
    }
}
