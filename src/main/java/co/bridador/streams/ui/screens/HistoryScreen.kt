/*
 * Shows the watch history from SleeplessRepository as a paged list, with a switch to pause
 * recording, per-row removal and a clear-all action. HistoryScreen keeps all its state in
 * remembered Compose variables. The local load function fills items one page at a time, and a
 * derived nearEnd flag with a LaunchedEffect calls it again as the list scrolls toward its bottom.
 * Removal is optimistic and tied to the snackbar: the row vanishes at once, and the server is told
 * only after the snackbar closes without Undo. A when block picks one of four views from this
 * state, and the clear-all dialog is driven by confirmClear outside the Scaffold.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.HistoryItem
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.brandPressable
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Page size passed to repo.history. The next offset is the count of items already held, so after
 * two full pages the request starts at 60.
 */
private const val PAGE = 30

/** Fraction watched: the server's own figure, else position over length. */
fun historyFraction(item: HistoryItem): Double? =
    item.video.watchedFraction
        ?: item.video.length.takeIf { it > 0 }?.let { (item.position / it).coerceIn(0.0, 1.0) }

/**
 * Watch history with a pause toggle, paging, and per-item and clear-all
 * removal. When the server has no history routes, a "coming soon" card is
 * shown instead of an error.
 */
@Composable
fun HistoryScreen(repo: SleeplessRepository, nav: NavHostController) {
    // null means no page has arrived yet, which selects the skeleton or the full-screen error; an
    // empty list means a page loaded with nothing in it.
    val itemsState = remember { mutableStateOf<List<HistoryItem>?>(null) }
    var items by itemsState
    // Overwritten from each loaded page and flipped at once by the switch.
    val pausedState = remember { mutableStateOf(false) }
    var paused by pausedState
    val hasMoreState = remember { mutableStateOf(false) }
    var hasMore by hasMoreState
    // Guards load against overlapping requests and also shows the footer spinner.
    var loadingMore by remember { mutableStateOf(false) }
    // Shown as a full-screen message while items is still null, and under the rows after that.
    var error by remember { mutableStateOf<String?>(null) }
    // Set when the failure counts as a missing route and never cleared here, so the coming-soon
    // card replaces every other view from then on.
    var unavailable by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Shared with the history LazyColumn so nearEnd can read its layout.
    val listState = rememberLazyListState()

    /** Loads the next page, or the first page again when [reset] is set. */
    fun load(reset: Boolean) {
        // The flag is set before the coroutine launches, so a second call in the same frame
        // returns here instead of requesting the same offset twice.
        if (loadingMore) return
        loadingMore = true
        scope.launch {
            // A reset or the first load starts at 0; otherwise the offset is the size of the held
            // list, e.g. 30 after one full page.
            val offset = if (reset || items == null) 0 else items!!.size
            // A thrown error goes to onFailure and items keeps its old value. Appended pages are
            // deduplicated by video id, keeping the first copy, because the rows are keyed by that
            // id and LazyColumn rejects duplicate keys.
            runCatching { repo.history(offset, PAGE) }
                .onSuccess { page ->
                    items = if (reset) page.items
                        else (items.orEmpty() + page.items).distinctBy { it.video.id }
                    // Each successful page replaces paused and hasMore with the server's latest
                    // values.
                    paused = page.paused
                    hasMore = page.hasMore
                    error = null
                }
                .onFailure { e ->
                    if (ApiErrors.isRouteMissing(e)) unavailable = true
                    else error = ApiErrors.message(e, "Couldn't load your history.")
                }
            // Cleared after either outcome, which lets the scroll effect request again.
            loadingMore = false
        }
    }

    // Keyed on Unit, so the first page is requested once, when the screen enters composition.
    LaunchedEffect(Unit) { load(reset = true) }

    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll offset
    // change.
    val nearEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // totalItemsCount includes the pause card and any empty-state or spinner row. With the
            // card plus 30 rows the total is 31, so a last visible index of 28 or more counts as
            // near the end.
            last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // Restarts whenever nearEnd or hasMore changes. The loadingMore check here and the guard in
    // load both stop a second request while one is running.
    LaunchedEffect(nearEnd, hasMore) {
        if (nearEnd && hasMore && !loadingMore) load(reset = false)
    }

    Scaffold(
        topBar = {
            SleeplessTopBar(title = "HISTORY", onBack = { nav.popBackStack() }) {
                // The clear-all button appears only when at least one item is loaded.
                if (!items.isNullOrEmpty()) {
                    IconButton(onClick = { confirmClear = true }) {
                        Icon(Icons.Filled.DeleteSweep, contentDescription = "Clear history", tint = textHi)
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = ink
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad).background(ink)) {
            // Order matters: unavailable beats everything, an error fills the screen only before
            // any page has loaded (after that it shows under the rows), and null items with no
            // error shows placeholders.
            when {
                unavailable -> StateMessage(
                    title = "History is coming soon",
                    subtitle = "This server doesn't keep watch history yet. Once it does, everything you watch shows up here and picks up where you left off.",
                    icon = Icons.Filled.Schedule
                )
                error != null && items == null -> StateMessage(
                    title = "Couldn't load your history",
                    subtitle = error,
                    buttonText = "Try again",
                    onAction = { load(reset = true) }
                )
                // Five placeholder rows. This list doesn't use listState, so it never drives
                // nearEnd.
                items == null -> LazyColumn { items(5) { VideoRowSkeleton() } }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 24.dp)
                ) {
                    // The pause card is always item 0 of the loaded list and is counted in
                    // nearEnd's totals.
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(16.dp).brandCard()
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text("Pause watch history",
                                    style = MaterialTheme.typography.titleSmall, color = textHi)
                                Text(
                                    if (paused) "New videos you watch aren't saved, and won't resume."
                                    else "Videos you watch are saved here.",
                                    style = MaterialTheme.typography.bodySmall, color = textMut
                                )
                            }
                            // Optimistic toggle: paused changes at once and reverts only if the
                            // server call throws.
                            Switch(
                                checked = paused,
                                onCheckedChange = { want ->
                                    paused = want
                                    scope.launch { togglePauseHistory(repo, want, pausedState, snackbar) }
                                },
                                colors = SwitchDefaults.colors(checkedTrackColor = sleeplessRed)
                            )
                        }
                    }
                    val list = items.orEmpty()
                    // The empty message goes below the pause card instead of replacing it, so the
                    // switch stays reachable with no history.
                    if (list.isEmpty()) {
                        item {
                            StateMessage(
                                title = "Nothing watched yet",
                                subtitle = "Videos you watch show up here so you can pick up where you left off."
                            )
                        }
                    }
                    // Keys are "h-" plus the video id; distinctBy in load keeps them unique.
                    items(list, key = { "h-${it.video.id}" }) { item ->
                        val video = item.video
                        // historyFraction prefers the server's watchedFraction; otherwise position
                        // over length, clamped to 0..1. With position 150 and length 600 that
                        // gives 0.25. A null or zero length yields null, which becomes 0 here,
                        // hiding the stripe and showing "not started".
                        val fraction = historyFraction(item) ?: 0.0
                        // The thumbnail path is made absolute against the server in the background.
                        var thumb by remember(video.thumbnail) { mutableStateOf<String?>(null) }
                        LaunchedEffect(video.thumbnail) { thumb = runCatching { repo.absolute(video.thumbnail) }.getOrNull() }
                        Box(Modifier.fillMaxWidth().brandPressable(onClick = WatchVideoClick(nav, item))
                            .semantics { contentDescription = "Watch ${video.title}" }) {
                            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    Modifier.width(108.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp))
                                        .background(surface2),
                                    contentAlignment = Alignment.Center
                                ) {
                                    if (thumb != null) {
                                        AsyncImage(
                                            model = thumb, contentDescription = null,
                                            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()
                                        )
                                    }
                                    // Thin progress stripe along the thumbnail's bottom edge.
                                    if (fraction > 0) {
                                        // A dim full-width track holds a red fill as wide as the
                                        // fraction, so 0.25 fills a quarter of the thumbnail's
                                        // width.
                                        Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp)
                                            .background(Color.Black.copy(alpha = 0.25f))) {
                                            Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.toFloat())
                                                .background(sleeplessRed))
                                        }
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(video.title, style = MaterialTheme.typography.titleSmall, color = textHi,
                                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    val sub = buildString {
                                        if (!video.channelName.isNullOrBlank()) {
                                            append(video.channelName); append("  ·  ")
                                        }
                                        // roundToInt turns 0.256 into "26% watched". A fraction
                                        // above 0 but under 0.005 still prints "0% watched",
                                        // because only exactly 0 reads "not started".
                                        if (fraction > 0) append("${(fraction * 100).roundToInt()}% watched")
                                        else append("not started")
                                    }
                                    Text(sub, style = MaterialTheme.typography.bodySmall, color = textMut,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                HistoryRemoveMenu(scope, repo, item, itemsState, snackbar)()
                            }
                        }
                    }
                    // A failed later page shows under the rows, with a retry of that page.
                    error?.let { message ->
                        item { StateMessage(title = "Couldn't load more", subtitle = message, buttonText = "Try again", onAction = { load(reset = false) }) }
                    }
                    // The footer spinner shows only once rows exist; before that, the skeleton
                    // view covers loading.
                    if (loadingMore && list.isNotEmpty()) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    color = sleeplessRed, strokeWidth = 2.dp,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Drawn after the Scaffold, so the dialog overlays the whole screen.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    scope.launch { clearHistoryAndReport(repo, itemsState, hasMoreState, snackbar) }
                }) {
                    Text("Clear", color = sleeplessRed)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) { Text("Cancel") }
            },
            title = { Text("Clear your history?") },
            text = { Text("This removes every video with the history ticker left, on every device. Your resume positions go with it.") },
            containerColor = surface1
        )
    }
}

/** Optimistically drops [item]; the server is told only once the snackbar closes without Undo. */
private fun removeHistoryItem(
    scope: CoroutineScope,
    items: MutableState<List<HistoryItem>?>,
    snackbar: SnackbarHostState,
    repository: SleeplessRepository,
    item: HistoryItem,
) {
    // Snapshot that both Undo and a failed server call put back.
    val before = items.value.orEmpty()
    // Optimistic: drop it now; Undo or a failed removal puts it back.
    // The removal call fires only once the snackbar closes unclaimed.
    items.value = before.filterNot { it.video.id == item.video.id }
    scope.launch {
        // showSnackbar suspends until the snackbar is dismissed, times out or has its action
        // pressed, so the branch below waits for that outcome.
        val r = snackbar.showSnackbar(
            "Removed from history",
            actionLabel = "Undo",
            duration = SnackbarDuration.Short
        )
        // ActionPerformed means Undo was tapped, and nothing is sent to the server.
        if (r == SnackbarResult.ActionPerformed) {
            items.value = before
        } else {
            // Any other result, timeout or swipe, commits the removal.
            runCatching { repository.removeFromHistory(item.video.id) }
                .onFailure { e ->
                    items.value = before
                    snackbar.showSnackbar(ApiErrors.message(e, "Couldn't remove it."))
                }
        }
    }
}

/**
 * Pause/resume watch-history recording. Takes the paused state the server reports, or reverts it
 * (with a snackbar) if the API call fails.
 */
private suspend fun togglePauseHistory(
    repository: SleeplessRepository,
    want: Boolean,
    paused: MutableState<Boolean>,
    snackbar: SnackbarHostState
) {
    val isPausedResult = runCatching { repository.setHistoryPaused(want) }
    if (isPausedResult.isSuccess) {
        // The server's reported value wins, even if it differs from want.
        paused.value = isPausedResult.getOrThrow()
    }
    isPausedResult.exceptionOrNull()?.let { throwable ->
        paused.value = !want
        snackbar.showSnackbar(ApiErrors.message(throwable, "Couldn't change that."))
    }
}

/**
 * Wipes the user's watch history, then (on success) empties the local list and marks that there
 * is nothing more to load; on failure shows the error in the snackbar.
 */
private suspend fun clearHistoryAndReport(
    repository: SleeplessRepository,
    items: MutableState<List<HistoryItem>?>,
    hasMore: MutableState<Boolean>,
    snackbar: SnackbarHostState
) {
    val clearHistoryResult = runCatching { repository.clearHistory() }
    if (clearHistoryResult.isSuccess) {
        // Cleared only after the server call succeeds; on failure the list is left as it was.
        items.value = emptyList<HistoryItem>()
        // Set to false so nothing requests another page of the wiped history.
        hasMore.value = false
        snackbar.showSnackbar("History cleared")
    }
    clearHistoryResult.exceptionOrNull()?.let { throwable ->
        snackbar.showSnackbar(ApiErrors.message(throwable, "Couldn't clear your history."))
    }
}

/** Overflow menu on a watch-history entry: removes the entry from history. */
private class HistoryRemoveMenu(
    private val scope: CoroutineScope,
    private val repository: SleeplessRepository,
    private val item: HistoryItem,
    private val items: MutableState<List<HistoryItem>?>,
    private val snackbar: SnackbarHostState
) {
    @Composable
    operator fun invoke() {
        val onClick =
            remember(scope, repository, item) {
                RemoveHistoryItemAction(
                    item = item,
                    scope = scope,
                    items = items,
                    snackbar = snackbar,
                    repository = repository
                )
            }
        // The menu holds a single action; its label and icon are rebuilt each composition, while
        // the click action is remembered.
        OverflowMenu(
            actions =
                listOf(MenuAction(label = "Remove from history", icon = Icons.Filled.RemoveCircleOutline, onClick = onClick))
        )
    }
}

/** Removes one entry from watch history. */
private class RemoveHistoryItemAction(
    private val item: HistoryItem,
    private val scope: CoroutineScope,
    private val items: MutableState<List<HistoryItem>?>,
    private val snackbar: SnackbarHostState,
    private val repository: SleeplessRepository
) : () -> Unit {
    /**
     * A plain no-argument callback, so the menu can call it without a coroutine; the scope is
     * handed on for removeHistoryItem to use.
     */
    override fun invoke() {
        removeHistoryItem(
            scope = scope,
            items = items,
            snackbar = snackbar,
            repository = repository,
            item = item
        )
    }
}
