/*
 * Shows a paged, endlessly scrolling ranking of videos with live streams pinned above it, all
 * fetched from the repository. TrendingScreen keeps its state in remembered values, and a local
 * load function fills them. Each request starts at an offset equal to the number of videos already
 * held. A derived nearEnd flag asks for the next page once the list scrolls near its end. The when
 * block then picks one of four views in priority order (unavailable, first-load error, skeleton,
 * list), and the private composables below draw the badge, headers, empty message and footer
 * spinner.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.StreamItem
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.monoLabel
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.textHi
import kotlinx.coroutines.launch

/**
 * Passed as the limit for every request; with 30 per page, the second request starts at offset 30
 * and the third at 60.
 */
private const val TRENDING_PAGE = 30

/**
 * Trending — the most-watched videos, plus a "Live now" section pinned to the
 * top when anyone is broadcasting.
 */
@Composable
fun TrendingScreen(repo: SleeplessRepository, nav: NavHostController) {
    // Null means no page has arrived yet, which selects the skeleton; an empty list means a loaded
    // ranking with nothing in it.
    val videos = remember { mutableStateOf<List<Video>?>(null) }
    val live = remember { mutableStateOf<List<StreamItem>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A null page means the server doesn't rank videos; that is a "coming soon"
    // state, not an error panel.
    val unavailable = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    fun load(reset: Boolean) {
        // A call made while a request is in flight returns at once, so the scroll effect and a
        // retry button don't both fetch the same offset.
        if (loading.value) return
        loading.value = true
        scope.launch {
            // A reset starts at zero; otherwise the offset is the count already held, e.g. 60
            // after two full pages.
            val offset = if (reset) 0 else (videos.value?.size ?: 0)
            runCatching { repo.trending(offset, TRENDING_PAGE) }
                .onSuccess { page ->
                    if (page == null) {
                        // Videos stays null here, but the unavailable branch is checked first in
                        // the when block, so the coming-soon message shows instead of the
                        // skeleton.
                        unavailable.value = true
                    } else {
                        // Live items are only taken from the first page.
                        if (reset) live.value = page.live
                        // When appending, a video already in the list keeps its first position and
                        // its later copy is dropped. This also keeps the "tv-" keys unique, since
                        // LazyColumn rejects duplicate keys.
                        videos.value =
                            if (reset) page.videos
                            else (videos.value.orEmpty() + page.videos).distinctBy { it.id }
                        hasMore.value = page.hasMore
                        // An error is cleared only by a successful page; a failure leaves the list
                        // and hasMore as they were.
                        error.value = null
                    }
                }
                .onFailure { error.value = ApiErrors.message(it, "Couldn't load trending.") }
            // Cleared after both success and failure, so a failed page can be requested again.
            loading.value = false
        }
    }

    // Runs the first load once when the screen enters composition.
    LaunchedEffect(Unit) { load(reset = true) }

    // Infinite scroll.
    val nearEnd by remember {
        derivedStateOf {
            // With nothing laid out, both values are 0 and 0 >= -3 holds, so nearEnd starts true.
            // With 35 items and index 32 as the last visible one, 32 >= 32 also holds.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // The effect also re-runs when hasMore changes. The null check matters because the skeleton
    // list doesn't use listState, so nearEnd is true before the first page arrives.
    LaunchedEffect(nearEnd, hasMore.value) {
        if (nearEnd && hasMore.value && videos.value != null) load(reset = false)
    }

    Scaffold(topBar = { SleeplessTopBar("TRENDING", onBack = { nav.popBackStack() }) }, containerColor = ink) {
        Box(Modifier.fillMaxSize().padding(it).background(ink)) {
            when {
                // Branch order matters: coming-soon wins over everything, and the full-screen
                // error needs an empty state behind it.
                unavailable.value -> StateMessage(
                    title = "Trending is coming soon",
                    body = "This server doesn't rank videos yet. Once it does, the most-watched videos of the week show up here.",
                    icon = Icons.Filled.Schedule,
                )

                // The error panel only replaces the screen when nothing has loaded. A failed later
                // page keeps the existing list and shows under it.
                error.value != null && videos.value == null -> StateMessage(
                    title = "Couldn't load trending",
                    body = error.value,
                    actionLabel = "Try again",
                    onAction = { load(reset = true) },
                )

                // Five placeholder rows, drawn without listState so the scroll position belongs
                // only to the real list.
                videos.value == null -> LazyColumn {
                    items(5) { TrendingRowSkeleton() }
                }

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 24.dp),
                ) {
                    if (live.value.isNotEmpty()) {
                        item { LiveNowHeader() }
                        // The "tl-" and "tv-" prefixes keep a live item and a video with the same
                        // id from colliding as keys.
                        items(live.value, key = { "tl-${it.id}" }) { item ->
                            StreamItemRow(item, repo, nav)
                        }
                    }
                    item { TrendingHeader() }
                    val list = videos.value.orEmpty()
                    if (list.isEmpty()) {
                        item { TrendingEmpty() }
                    }
                    // The rank is the position in the merged list plus one, so the first video
                    // shows 1.
                    itemsIndexed(list, key = { _, v -> "tv-${v.id}" }) { index, video ->
                        VideoRow(video, repo, nav, leading = { RankBadge(index + 1) })
                    }
                    // A failed later page shows under the list, with a retry of that page.
                    error.value?.let { message ->
                        item { StateMessage(title = "Couldn't load more", body = message, actionLabel = "Try again", onAction = { load(reset = false) }) }
                    }
                    // Shows while any request runs over a non-empty list, including a retry of the
                    // first page.
                    if (loading.value && list.isNotEmpty()) {
                        item { LoadingMoreRow() }
                    }
                }
            }
        }
    }
}

/** Rank badge; the top three are filled red. */
@Composable
private fun RankBadge(rank: Int, modifier: Modifier = Modifier) {
    // Ranks 1 to 3 get a solid red fill and border; the rest get surface2 with a translucent red
    // border. The minimum width lets a rank such as 100 widen the badge instead of clipping.
    val top = rank <= 3
    Box(
        modifier
            .widthIn(min = 30.dp)
            .height(30.dp)
            .background(
                if (top) sleeplessRed else surface2,
                RoundedCornerShape(8.dp),
            )
            .border(
                1.dp,
                if (top) sleeplessRed else redBright.copy(alpha = 0.55f),
                RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(rank.toString(), color = textHi, style = monoLabel)
    }
}

/** "Live now" over the streams pinned above the ranking. */
@Composable
private fun LiveNowHeader() {
    // Same padding as the trending header, so the two section titles line up.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LiveBadge()
        Spacer(Modifier.width(10.dp))
        Text("Live now", style = MaterialTheme.typography.titleMedium, color = textHi)
    }
}

/** The ranking's title, with what it counts. */
@Composable
private fun TrendingHeader() {
    Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 6.dp)) {
        Kicker("MOST WATCHED THIS WEEK", color = redBright)
        Text("Trending", style = MaterialTheme.typography.titleMedium, color = textHi)
    }
}

/** Shown in place of the ranking when no video has been watched yet. */
@Composable
private fun TrendingEmpty() {
    // Appears under the trending header when a loaded page holds no videos; live streams can still
    // show above it.
    CenteredMessage("Nothing is trending yet. Videos show up here once people start watching.")
}

/** The footer spinner while the next page loads. */
@Composable
private fun LoadingMoreRow() {
    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        // A small 24dp spinner, centred in a full-width row at the foot of the list.
        CircularProgressIndicator(Modifier.size(24.dp), color = redBright, strokeWidth = 2.dp)
    }
}
