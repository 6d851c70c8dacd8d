/*
 * Shows the subscriptions feed: it fetches a Feed from the repository and renders a posts shelf, a
 * "Live now" group and a "Latest" group inside one vertical LazyColumn. The screen keeps two
 * pieces of state, the last loaded feed and the last error message, which are written only by
 * load(). Which of four views appears (error, skeleton, empty state, list) depends on both values
 * together. The posts shelf fetches its own data separately and hides itself when it has none.
 * Tapping a card navigates by card type, and the save action routes its result to the card-menu
 * host's notice.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.Feed
import co.bridador.streams.data.model.Post
import co.bridador.streams.data.model.StreamItem
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.textHi
import kotlinx.coroutines.launch

/**
 * Subscriptions feed — subscribed channels' live streams and latest VODs.
 *
 * Everything sits in one [LazyColumn] so the whole feed scrolls vertically as a
 * unit:
 * - The posts shelf ([SubscriptionPostsRow]).
 * - A "Live now" group, omitted when nothing is live.
 * - A "Latest" group of VOD rows, with a note when there are none.
 *
 * **States**:
 * - Loading → skeleton list.
 * - Error with nothing loaded yet → inline state with a retry.
 * - Loaded but nothing live or recent → "No subscriptions yet" + "Find channels".
 */
@Composable
fun SubscriptionsScreen(repo: SleeplessRepository, nav: NavHostController) {
    // Holds the last feed that loaded. A later failed load never clears it, so a good list stays
    // on screen after a failed reload.
    val feed = remember { mutableStateOf<Feed?>(null) }
    // Holds the last error message, cleared on the next success. It is still set while an older
    // feed is shown, but it is only displayed when no feed has ever loaded.
    val failure = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Each call starts a new coroutine and does not cancel earlier ones. If the user taps Reload
    // repeatedly, the request that finishes last decides what state remains.
    fun load() {
        scope.launch {
            runCatching { repo.subscriptions() }
                .onSuccess { feed.value = it; failure.value = null }
                .onFailure { failure.value = ApiErrors.message(it, "Couldn't load subscriptions.") }
        }
    }

    // Adds the video to the first watch list; the card-menu host shows where it went.
    val menuHost = LocalCardMenu.current
    // The value that quickSave returns is put into the notice text. If no card-menu host is
    // provided, both the success and failure messages are dropped silently.
    fun quickSave(videoId: Int) {
        scope.launch {
            runCatching { repo.cards.quickSave(videoId) }
                .onSuccess { menuHost?.notice?.invoke("Saved to $it") }
                .onFailure { menuHost?.notice?.invoke(ApiErrors.message(it, "Couldn't save the video.")) }
        }
    }

    // The Unit key makes this run once, when the screen enters composition. Recomposition does not
    // fetch again, so later refreshes come only from the Reload and Try again buttons.
    LaunchedEffect(Unit) { load() }

    Column(
        modifier =
            Modifier.fillMaxSize()
                .background(ink),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SleeplessTopBar(
            crumb = "SUBSCRIPTIONS",
            actions = {
                IconButton(onClick = { load() }) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Reload")
                }
            },
        )

        // The error is read into a local once, so the same value is used for both the branch check
        // and the message body.
        val err = failure.value
        // The order of branches matters. For example, if the first load fails, feed is null and
        // failure is set, so the error view shows. If a reload fails after a success, feed is
        // non-null, so the list stays visible.
        when {
            err != null && feed.value == null ->
                StateMessage(
                    title = "Couldn't load subscriptions",
                    body = err,
                    icon = Icons.Filled.CloudOff,
                    actionLabel = "Try again",
                    onAction = { load() },
                )
            // A null feed with no error means the first load is still running.
            feed.value == null -> {
                // Skeleton list while the feed loads.
                LazyColumn {
                    // Three placeholder cards stand in for the list until data arrives.
                    items(3) {
                        SleeplessCardSkeleton(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
                    }
                }
            }
            else -> {
                // This is non-null here because both branches above handle a null feed.
                val f = feed.value!!
                // Only live and recent decide the empty state. Posts are not counted, so the posts
                // shelf is not shown when both lists are empty.
                if (f.live.isEmpty() && f.recent.isEmpty()) {
                    // Popping up to "home" inclusively removes any existing home entry and
                    // everything above it before pushing home. The back stack therefore ends with
                    // a single home on top.
                    StateMessage(
                        title = "No subscriptions yet",
                        body = "Open any channel and tap Subscribe. Their streams and uploads will show up here.",
                        icon = Icons.Filled.Subscriptions,
                        actionLabel = "Find channels",
                        onAction = { nav.navigate("home") { popUpTo("home") { inclusive = true } } },
                    )
                } else {
                    val hasLive = f.live.isNotEmpty()
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                    ) {
                        // Posts shelf, inside the one vertical scroll.
                        item(key = "posts") {
                            // This item is always emitted. When the shelf has no posts it composes
                            // nothing and takes no height.
                            SubscriptionPostsRow(repo = repo, nav = nav)
                        }
                        // ── Live now ────────────────────────────────────────────
                        // Omitted entirely when nothing of your channels is live.
                        if (hasLive) {
                            item { SectionLabel("Live now", Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) }
                            // The "live-" and "vod-" prefixes keep keys unique across both lists,
                            // even if the same id appears in each. LazyColumn requires unique
                            // keys. Which openCard overload runs is fixed at compile time by the
                            // element type of f.live.
                            items(f.live, key = { "live-${it.id}" }) { card ->
                                VideoCard(
                                    card,
                                    onClick = { openCard(card, nav) },
                                    onToggleWatchLater = { quickSave(card.id) },
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                                )
                            }
                        }
                        // ── Latest ──────────────────────────────────────────────
                        // Header always shown; a note stands in when there are no VODs.
                        item {
                            // The divider appears even when there is no live group above it, so
                            // the "Latest" section always starts with a rule.
                            Divider(color = Color.Gray, modifier = Modifier.padding(vertical = 10.dp))
                            SectionLabel("Latest", Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
                        }
                        // When recent is empty, this note takes the place of the rows, and the
                        // items call below emits nothing.
                        if (f.recent.isEmpty()) {
                            item {
                                Text(
                                    "Nothing new from your channels",
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                )
                            }
                        }
                        // Calls openCard with the element type of f.recent, so these cards take
                        // the overload for that type.
                        items(f.recent, key = { "vod-${it.id}" }) { card ->
                            VideoCard(
                                card,
                                onClick = { openCard(card, nav) },
                                onToggleWatchLater = { quickSave(card.id) },
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A live card opens the channel's stream. */
private fun openCard(card: StreamItem, nav: NavHostController) = nav.navigate(Dest.watchLive(card.channelId))

/** A video card opens the video. */
private fun openCard(card: Video, nav: NavHostController) = nav.navigate(Dest.watchVideo(card.id))

/**
 * The latest community posts of the subscribed channels, as a horizontal shelf. It loads on its
 * own and shows nothing while loading, on failure, or when there are none.
 */
@Composable
private fun SubscriptionPostsRow(repo: SleeplessRepository, nav: NavHostController) {
    // Starts empty, which also serves as the hidden state until the fetch succeeds.
    val posts = remember { mutableStateOf<List<Post>>(emptyList()) }
    LaunchedEffect(Unit) {
        // A failure is swallowed. The list stays empty, so the shelf stays hidden and there is no
        // retry.
        runCatching { repo.posts.subscriptionPosts() }.onSuccess { posts.value = it }
    }
    // The early return composes nothing, so there is no header, spacing or placeholder.
    if (posts.value.isEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        SectionLabel("Posts", Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The "post-" prefix keeps these keys apart from the feed keys, though this LazyRow
            // has its own key space.
            items(posts.value, key = { "post-${it.id}" }) { post ->
                Column(
                    Modifier
                        .width(260.dp)
                        .brandCard()
                        .clickable { nav.navigate(Dest.post(post.id)) }
                        .padding(12.dp),
                ) {
                    // Shows the channel name, falling back to the author name when the channel
                    // name is an empty string.
                    Kicker(post.channelName.ifEmpty { post.authorName })
                    Spacer(Modifier.height(6.dp))
                    // Posts with no text fall back to the attached video's title. They show an
                    // empty line only when there is neither text nor a video.
                    Text(
                        post.text.ifEmpty { post.video?.title ?: "" },
                        style = MaterialTheme.typography.bodyMedium,
                        color = textHi,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(8.dp))
                    // listOfNotNull drops the null that is produced when there is no poll. For
                    // example, a post with counts A and B and a poll reads "A likes · B comments ·
                    // poll", and the same post without a poll reads "A likes · B comments".
                    Kicker(
                        listOfNotNull(
                            "${compactCount(post.likeCount)} likes",
                            "${compactCount(post.commentCount)} comments",
                            if (post.poll != null) "poll" else null,
                        ).joinToString(" · "),
                    )
                }
            }
        }
    }
}
