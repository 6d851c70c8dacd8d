package co.bridador.streams.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.User
import co.bridador.streams.data.model.WatchList
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut

// --- Library ---------------------------------------------------------------

private sealed class ListsState {
    /**
     * Four states for the Watch Later lists. Only Failed offers a retry, and only Ready lets the
     * user create a new list, so Unavailable means "show a notice, offer nothing".
     */
    object Loading : ListsState()
    data class Ready(val lists: List<WatchList>) : ListsState()
    data class Failed(val message: String) : ListsState()
    object Unavailable : ListsState()
}

/**
 * Items of the Library list: account card, History and Downloads rows, the studio entry,
 * the Watch Later lists and finally the channels.
 */
private fun LazyListScope.libraryContent(
    downloadsOn: Boolean,
    avatarUrlState: androidx.compose.runtime.MutableState<String?>,
    meState: androidx.compose.runtime.MutableState<User?>,
    nav: NavHostController,
    repo: SleeplessRepository,
    listsState: androidx.compose.runtime.MutableState<ListsState>,
    creatingListState: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    errorState: androidx.compose.runtime.MutableState<String?>,
    channelsState: androidx.compose.runtime.MutableState<List<Channel>?>,
    analyticsOkState: androidx.compose.runtime.MutableState<Boolean>,
    selectedState: androidx.compose.runtime.MutableState<Channel?>,
) {
    // The account card shows "…" until meState holds a user. The email line is left out entirely
    // while the email is null.
    item {
        Row(
            modifier = brandCard(Modifier.fillMaxWidth().padding(16.dp))
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(url = avatarUrlState.value, name = meState.value?.username, size = 56.dp)
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(meState.value?.username ?: "…", color = textHi, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                meState.value?.email?.let { Text(it, color = textMut, maxLines = 1, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    // --- History ----------------------------------------------------------------------
    // A tappable row that opens the History screen.
    item {
        // Keyed on nav, so the same click lambda is reused across recompositions and only rebuilt
        // when the controller changes.
        val onHistory = remember(nav) { { nav.navigate("history") } }
        Row(
            modifier = brandCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
                .clickable(onClick = onHistory)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.History, contentDescription = null, tint = textHi)
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("History", color = textHi, style = MaterialTheme.typography.titleSmall)
                Text(
                    "Everything you've watched, and where you left off",
                    color = textMut,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textMut)
        }
    }
    // --- Downloads -------------------------------------------------------------------
    // A tappable row that opens the Downloads screen; only shown while downloads are on.
    if (downloadsOn) {
        item {
            val onDownloads = remember(nav) { { nav.navigate("downloads") } }
            Row(
                modifier = brandCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
                    .clickable(onClick = onDownloads)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Download, contentDescription = null, tint = textHi)
                Spacer(Modifier.width(14.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Downloads", color = textHi, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Videos saved on this device to watch offline",
                        color = textMut,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textMut)
            }
        }
    }
    item { StudioEntryRow(repo, nav) }
    item {
        val l = listsState.value
        // The "New list" action appears only once lists are Ready. In the other states a null
        // label hides it.
        SectionHeader(
            title = "Watch Later",
            actionLabel = if (l is ListsState.Ready) "New list" else null,
            onAction = remember { { creatingListState.value = true } },
        )
    }
    when (val l = listsState.value) {
        ListsState.Loading -> item {
            Text("Loading your lists…", color = textMut, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp))
        }
        ListsState.Unavailable -> item {
            Text("Lists aren't available right now", color = textMut, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp))
        }
        is ListsState.Failed -> item {
            StateMessage(
                title = "Couldn't load your lists",
                body = l.message,
                actionLabel = "Try again",
                onAction = remember(scope, repo) { { loadLists(scope, repo, listsState) } },
            )
        }
        is ListsState.Ready -> {
            // An empty Ready list shows the hint, and the items call below then adds zero rows.
            if (l.lists.isEmpty()) {
                item {
                    StateMessage(
                        title = "Nothing to watch later yet",
                        body = "Tap the ••• menu on any video and pick Add to Watch Later — or just tap \"New list\" right above to organise things further.",
                    )
                }
            }
            // Lazy keys must be unique across the whole list, and duplicates make Compose throw.
            // The "wl-" and "ch-" prefixes keep a watch list and a channel with equal ids from
            // clashing.
            val watchLists = l.lists
            items(
                count = watchLists.size,
                key = { i -> "wl-${watchLists[i].id}" },
            ) { i ->
                watchListItem(watchLists, i, repo, nav)
            }
        }
    }
    item {
        SectionHeader(title = "Your channels")
    }
    when {
        // Order matters. The error is shown only if channels never arrived. Once channelsState
        // holds a list, a later error no longer replaces it, and null alone means still loading.
        errorState.value != null && channelsState.value == null -> item {
            errorItemContent(scope, repo, errorState, listsState, meState, avatarUrlState, channelsState)
        }
        channelsState.value == null -> item {
            Text("Loading your channels…", color = textMut, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp))
        }
        // The earlier null checks guarantee the value is non-null here.
        channelsState.value!!.isEmpty() -> item {
            StateMessage(title = "Subscribe to a channel to see it here")
        }
        else -> {
            // The analytics row appears only above a non-empty channel list. Its fixed key cannot
            // collide with the "ch-" keys.
            if (analyticsOkState.value) {
                item(key = "analytics") {
                    val onAnalytics = remember(nav) { { nav.navigate(Dest.analytics()) } }
                    AnalyticsEntryRow(onAnalytics)
                }
            }
            // A single snapshot is taken so the key lambda and the item content index the same
            // list, even if the state is replaced between calls.
            val items = channelsState.value!!
            items(
                count = items.size,
                key = { i -> "ch-${items[i].id}" },
            ) { i ->
                channelItem(items, i, repo, selectedState)
            }
        }
    }
}
