/*
 * Shows a search page whose text field drives a debounced search through the repository, and a
 * single SearchState value decides what appears under the field. Short queries show the idle view
 * with stored recent searches. Longer ones wait for a pause in typing, then pass through Loading
 * to Done or Failed. Picking a recent entry, submitting from the keyboard, or opening a result
 * stores the current query as a recent search. Retrying bumps a counter that restarts the search
 * effect with the same text.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.SearchLogic
import co.bridador.streams.data.model.SearchResults
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.bottomHairline
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(repo: SleeplessRepository, nav: NavHostController) {
    // The query survives recreation through rememberSaveable, but the search state does not. After
    // recreation the effect runs again with the restored query and repeats the search.
    var query by rememberSaveableString()
    var state by remember { mutableStateOf<SearchState>(SearchState.Idle) }
    val recent by repo.recentSearches.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Used only as a key of the search effect, so incrementing it re-runs the search for an
    // unchanged query.
    var attempt by remember { mutableStateOf(0) }

    // runCatching keeps a failed focus request from crashing the screen. The keyboard just stays
    // closed.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Debounced live search; queries shorter than two characters show the recent searches.
    LaunchedEffect(query, attempt) {
        val q = SearchLogic.normalize(query)
        if (q.length < SearchLogic.MIN_CHARS) {
            state = SearchState.Idle
            // Returning before the delay makes the idle view appear at once when the field is
            // cleared or shortened.
            return@LaunchedEffect
        }
        // Each keystroke changes the effect key and cancels this coroutine while it waits here.
        // Typing "ca", "cat", "cats" quickly therefore searches only "cats".
        delay(SearchLogic.DEBOUNCE_MS)
        // Loading is set only after the pause, so earlier results stay visible while the user is
        // still typing.
        state = SearchState.Loading
        state = try {
            SearchState.Done(q, repo.search(q))
        } catch (e: CancellationException) {
            // A newer query restarted the effect; its own search replaces this one.
            throw e
        } catch (e: Throwable) {
            // Any other error becomes a Failed state, with the given text as the fallback message.
            SearchState.Failed(ApiErrors.message(e, "Search didn't work. Try again."))
        }
    }

    // Failures to store a recent search are ignored.
    fun saveQuery(q: String) {
        // Fire-and-forget, so saving never blocks the caller.
        scope.launch { runCatching { repo.rememberSearch(q) } }
    }

    fun open(route: String) {
        // Stores the query as typed, not the normalized form used for searching.
        saveQuery(query)
        focusManager.clearFocus()
        nav.navigate(route)
    }

    Column(Modifier.fillMaxSize().background(Ink)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().bottomHairline()
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { nav.popBackStack() }, content = SearchScreenLambdas.backIcon)
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f).focusRequester(focus),
                placeholder = SearchScreenLambdas.searchPlaceholder,
                leadingIcon = SearchScreenLambdas.searchIcon,
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    saveQuery(query)
                    focusManager.clearFocus()
                }),
                colors = brandFieldColors(),
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // An empty query sends the effect straight to Idle, which brings back the
                        // recent searches.
                        IconButton(onClick = { query = "" }, content = SearchScreenLambdas.clearSearchIcon)
                    }
                },
            )
            Spacer(Modifier.width(8.dp))
        }

        // Binding the state to s lets the Failed and Done branches read their fields through smart
        // casts.
        when (val s = state) {
            SearchState.Idle -> RecentList(
                recent = recent,
                onPick = {
                    query = it
                    saveQuery(it)
                },
                onRemove = { q -> scope.launch { runCatching { repo.forgetSearch(q) } } },
                onClear = { scope.launch { runCatching { repo.clearSearches() } } },
            )
            SearchState.Loading -> LazyColumn {
                // Four placeholder rows stand in for results while the search runs.
                items(4, itemContent = SearchScreenLambdas.placeholderRow)
            }
            is SearchState.Failed -> StateMessage(
                title = "Search didn't work",
                body = s.message,
                primaryLabel = "Try again",
                onPrimary = { attempt++ },
            )
            is SearchState.Done -> {
                if (s.results.isEmpty) {
                    StateMessage(
                        title = "No results",
                        body = "Nothing matches “${s.query}”. Try fewer or different words.",
                        icon = Icons.Filled.SearchOff,
                    )
                } else {
                    // Each row receives open, so tapping any result also records the query before
                    // navigating.
                    Results(repo, s.results, ::open)
                }
            }
        }
    }
}

@Composable
private fun rememberSaveableString(): MutableState<String> = rememberSaveable { mutableStateOf("") }

@Composable
private fun Results(repo: SleeplessRepository, results: SearchResults, open: (String) -> Unit) {
    // A section and its header are emitted only when that section has entries. The bottom padding
    // keeps the last row clear of the screen edge.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp)) {
        if (results.live.isNotEmpty()) {
            item(content = SearchScreenLambdas.liveNowHeader)
            // Keys carry a per-section prefix because LazyColumn keys must be unique across the
            // whole list. A live stream and a video that both have id 7 become "live-7" and "v-7".
            items(results.live.size, key = { "live-${results.live[it].id}" }) { index ->
                StreamItemRow(results.live[index], repo, open)
            }
        }
        if (results.channels.isNotEmpty()) {
            item(content = SearchScreenLambdas.channelsHeader)
            items(results.channels.size, key = { "ch-${results.channels[it].id}" }) { index ->
                ChannelRow(results.channels[index], repo, open)
            }
        }
        if (results.videos.isNotEmpty()) {
            item(content = SearchScreenLambdas.videosHeader)
            items(results.videos.size, key = { "v-${results.videos[it].id}" }) { index ->
                VideoRow(results.videos[index], repo, open)
            }
        }
    }
}

@Composable
private fun RecentList(
    recent: List<String>,
    onPick: (String) -> Unit,
    onRemove: (String) -> Unit,
    onClear: () -> Unit,
) {
    // With no recent searches, a hint replaces a list that would contain only its header.
    if (recent.isEmpty()) {
        CenteredMessage("Search for videos, channels and live streams.")
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item { SectionHeader("Recent searches", trailing = "Clear", onTrailing = onClear) }
        // Each search string is its own key, so this list needs distinct entries; LazyColumn
        // rejects duplicate keys.
        items(recent.size, key = { recent[it] }) { index ->
            RecentRow(recent[index], onPick, onRemove)
        }
    }
}
