/*
 * Shows short vertical videos in two places: a full-screen vertical pager and a horizontal shelf
 * of tiles whose taps navigate into that pager at a chosen short. The pager screen owns the feed
 * state. It loads pages from the repository as the viewer nears the end, and it hands each page
 * callbacks that change like and subscribe state at once, then settle it with the server's answer
 * or roll it back. Pages and tiles both resolve their image and media addresses in the background
 * through rememberAbsolute. Only the page in view mounts a player, whose progress callback drives
 * the progress bar, the single view count and the throttled watch reports.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.ShortVideo
import co.bridador.streams.data.model.ShortsFeedState
import co.bridador.streams.data.model.ShortsPolicy
import co.bridador.streams.data.repo.CardMenuLogic
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.LocalPlatform
import co.bridador.streams.platform.ShortVideoPlayer
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.brandCard
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/** Shorts asked for per page by the player, and shown on a shelf. */
private const val SHORTS_PAGE = 10
/**
 * The shelf asks once for this many from offset 0 and never pages further.
 */
private const val SHELF_COUNT = 12

/** [path] made absolute against the server in the background; null until then. */
@Composable
private fun rememberAbsolute(repo: SleeplessRepository, path: String?, fallback: suspend () -> String?): String? {
    // Keyed by path, so a new path drops the old address at once instead of showing it while the
    // new one resolves.
    var url by remember(path) { mutableStateOf<String?>(null) }
    // When absolute gives null the fallback is asked; an exception from either ends as null
    // through getOrNull, so callers simply draw nothing. A changed path restarts the effect and
    // cancels a lookup still in flight.
    LaunchedEffect(path) { url = runCatching { repo.absolute(path) ?: fallback() }.getOrNull() }
    return url
}

/**
 * The vertical Shorts player. [startId], when given, is the short shown first; [channelId]
 * limits the feed to that channel's shorts. Pages load as the viewer nears the end; the short in
 * view plays, looping, and counts as viewed after [ShortsPolicy.VIEW_AFTER_MS].
 */
@Composable
fun ShortsScreen(repo: SleeplessRepository, nav: NavHostController, startId: String?, channelId: String?) {
    // The channel route's start id defaults to 0, which means no particular short.
    val first = startId?.toIntOrNull()?.takeIf { it > 0 }
    // A channel id that is not a number becomes null, which selects the all-shorts feed.
    val channel = channelId?.toIntOrNull()
    // Keyed by start short and channel, so a new route starts over from an empty ShortsFeedState
    // rather than extending the old feed.
    var feed by remember(first, channel) { mutableStateOf(ShortsFeedState()) }
    // Keeps loadMore to one request at a time.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Saveable and held here rather than per page, so the mute choice carries across shorts and
    // survives configuration changes.
    var muted by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val platform = LocalPlatform.current

    // Returns at once while a page is in flight or once the feed says there is nothing more;
    // otherwise asks for the page at feed.nextOffset.
    fun loadMore() {
        if (loading || !feed.hasMore) return
        loading = true
        scope.launch {
            // The start short is asked for on every page, so the server keeps it first and the
            // offsets stay in step.
            runCatching {
                if (channel != null) repo.channelShorts(channel, feed.nextOffset, SHORTS_PAGE, first)
                else repo.shorts(feed.nextOffset, SHORTS_PAGE, first)
            }
                .onSuccess { feed = feed + it; error = null }
                .onFailure { error = ApiErrors.message(it, "Couldn't load Shorts.") }
            // Cleared after either outcome, so a failed page can be asked for again by Try again
            // or by the next page change.
            loading = false
        }
    }

    // The wanted state is read from the short as tapped, so a second tap before the server answers
    // flips it back.
    fun like(short: ShortVideo) {
        val want = !short.liked
        // Optimistic, then the server's figures, or back to how it was.
        feed = feed.update(short.id) { it.copy(liked = want, likes = (it.likes + if (want) 1 else -1).coerceAtLeast(0)) }
        scope.launch {
            // On success the server's liked flag and count replace the guess; on failure the short
            // as captured before the tap is put back whole.
            runCatching { repo.setShortLiked(short.id, want) }
                .onSuccess { r -> feed = feed.update(short.id) { it.copy(liked = r.liked, likes = r.likes) } }
                .onFailure { feed = feed.update(short.id) { short } }
        }
    }

    // Keyed by channel id rather than by short, and on failure the opposite value is written back.
    fun subscribe(short: ShortVideo) {
        val want = !short.subscribed
        feed = feed.setSubscribed(short.channelId, want)
        scope.launch {
            runCatching { repo.setSubscribed(short.channelId, want) }
                .onFailure { feed = feed.setSubscribed(short.channelId, !want) }
        }
    }

    fun share(short: ShortVideo) {
        scope.launch {
            // Failures while sharing are swallowed, so a share that can't start does nothing
            // visible.
            runCatching { platform.share(CardMenuLogic.shareText(short.title, ShortsPolicy.shareUrl(repo.baseUrl(), short.id))) }
        }
    }

    // The page count is read through the lambda, so the pager grows as pages are appended.
    val pager = rememberPagerState { feed.items.size }
    // Also runs on the first composition, with nothing loaded, which starts the first page. The
    // offset is a key too: a page whose shorts were all filtered out still moves it on.
    LaunchedEffect(pager.currentPage, feed.items.size, feed.nextOffset) {
        // shouldLoadMore decides from the current page; loadMore's own guard stops a second
        // request while one is running.
        if (feed.shouldLoadMore(pager.currentPage)) loadMore()
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val err = error
        when {
            // Loaded shorts win over everything, so an error while fetching a later page leaves
            // the pager in place. The error screen only shows when nothing has loaded. The empty
            // message needs the server to have said there is no more, and anything else is still
            // loading.
            feed.items.isNotEmpty() -> VerticalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                key = { feed.items[it].id },
            ) { page ->
                val short = feed.items[page]
                // Only the current page is active, which is what limits playback to one player.
                ShortPage(
                    repo = repo,
                    short = short,
                    active = page == pager.currentPage,
                    muted = muted,
                    onMute = { muted = !muted },
                    onLike = { like(short) },
                    onSubscribe = { subscribe(short) },
                    onShare = { share(short) },
                    onChannel = { nav.navigate(Dest.channel(short.channelId)) },
                )
            }
            err != null -> StateMessage(
                title = "Couldn't load Shorts",
                body = err,
                actionLabel = "Try again",
                onAction = { loadMore() },
            )
            // Reached with no items and no error only once hasMore is false, that is, when the
            // feed came back empty.
            !feed.hasMore -> StateMessage(
                title = "No Shorts yet",
                body = "Short vertical videos show up here once they're published.",
                icon = Icons.Filled.Bolt,
            )
            else -> LoadingBox()
        }
        // Opened from a shelf or a link, there is somewhere to go back to.
        if (nav.previousBackStackEntry != null && (first != null || channel != null)) {
            // Shown only when the screen was opened at a short or a channel and there is an entry
            // to pop back to.
            IconButton(onClick = { nav.popBackStack() }, modifier = Modifier.statusBarsPadding().padding(4.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = TextHi)
            }
        }
    }
}

/** One short, full screen: the video over its poster, its details and its actions. */
@Composable
private fun ShortPage(
    repo: SleeplessRepository,
    short: ShortVideo,
    active: Boolean,
    muted: Boolean,
    onMute: () -> Unit,
    onLike: () -> Unit,
    onSubscribe: () -> Unit,
    onShare: () -> Unit,
    onChannel: () -> Unit,
) {
    // Tied to this page's composition, so view and progress calls still pending are cancelled when
    // the page leaves.
    val scope = rememberCoroutineScope()
    // The poster falls back to the repository's thumbnail address, and the media to its media
    // address, when absolute gives null.
    val poster = rememberAbsolute(repo, short.poster) { repo.videoThumbUrl(short.id) }
    val media = rememberAbsolute(repo, short.mediaUrl) { repo.videoMediaUrl(short.id) }
    // These states are keyed by short id, so a page slot showing a different short does not
    // inherit its pause, progress or counted flag.
    var paused by remember(short.id) { mutableStateOf(false) }
    var progress by remember(short.id) { mutableFloatStateOf(0f) }
    // Set once the view is sent, so the same short is counted at most once while this page stays
    // composed.
    var counted by remember(short.id) { mutableStateOf(false) }
    // Position in milliseconds of the last progress report, starting at 0.
    var reportedAt by remember(short.id) { mutableLongStateOf(0L) }
    // Leaving a short and coming back plays it again.
    LaunchedEffect(active) { if (!active) paused = false }

    // A tap on the short toggles pause.
    Box(Modifier.fillMaxSize().clickable { paused = !paused }) {
        if (poster != null) {
            // The same fillsScreen flag picks Crop or Fit here and fill in the player, so the
            // poster lines up with the video.
            AsyncImage(fadeModel(poster), null, Modifier.fillMaxSize(), contentScale = if (short.fillsScreen) ContentScale.Crop else ContentScale.Fit)
        }
        // Only the short in view holds a player.
        if (active) {
            // media may still be null while its address resolves; it is passed as it is.
            ShortVideoPlayer(
                url = media,
                playing = !paused,
                muted = muted,
                fill = short.fillsScreen,
                modifier = Modifier.fillMaxSize(),
                onProgress = { position, duration ->
                    if (duration > 0) progress = (position.toFloat() / duration).coerceIn(0f, 1f)
                    if (ShortsPolicy.countsAsView(position, counted)) {
                        counted = true
                        scope.launch { runCatching { repo.shortView(short.id) } }
                    }
                    // Watch progress, at most every PROGRESS_EVERY_MS of playback.
                    if (duration > 0 && kotlin.math.abs(position - reportedAt) >= ShortsPolicy.PROGRESS_EVERY_MS) {
                        reportedAt = position
                        scope.launch { repo.reportProgress(short.id, position, duration) }
                    }
                },
            )
        }
        // The overlay shows while paused.
        if (paused) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "Paused",
                tint = TextHi.copy(alpha = 0.85f),
                modifier = Modifier.align(Alignment.Center).size(72.dp),
            )
        }

        // Details, bottom left.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Ink.copy(alpha = 0.35f))
                .padding(start = 16.dp, end = 88.dp, top = 12.dp, bottom = 18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.clickable(onClick = onChannel), verticalAlignment = Alignment.CenterVertically) {
                    // No fallback for the channel image, so Avatar gets null until the address
                    // resolves or when there is none.
                    Avatar(url = rememberAbsolute(repo, short.channelImage) { null }, name = short.channelName, size = 32.dp)
                    Spacer(Modifier.width(8.dp))
                    // A missing channel name shows as blank text.
                    Text(short.channelName.orEmpty(), style = MaterialTheme.typography.titleSmall, color = TextHi, maxLines = 1)
                }
                Spacer(Modifier.width(10.dp))
                // Reflects short.subscribed, which subscribe changes before the server answers.
                Pill(
                    if (short.subscribed) "SUBSCRIBED" else "SUBSCRIBE",
                    background = if (short.subscribed) Surface2 else SleeplessRed,
                    modifier = Modifier.clickable(onClick = onSubscribe),
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(short.title, style = MaterialTheme.typography.bodyMedium, color = TextHi, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            // compactCount shortens large view counts for this line.
            Kicker("${compactCount(short.views)} views", color = TextSec)
        }

        // Actions, right edge.
        Column(
            Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Icon, description, count and tint all follow short.liked, which like changes before
            // the server answers.
            ShortAction(
                if (short.liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                if (short.liked) "Unlike" else "Like",
                compactCount(short.likes),
                if (short.liked) RedBright else TextHi,
                onLike,
            )
            ShortAction(Icons.Filled.Share, "Share", "Share", TextHi, onShare)
            // No label is passed, so ShortAction draws only the icon.
            ShortAction(
                if (muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                if (muted) "Unmute" else "Mute",
                null,
                TextHi,
                onMute,
            )
        }

        // How far the short has played.
        Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(2.dp).background(TextHi.copy(alpha = 0.2f))) {
            // fillMaxWidth takes the progress fraction, so 0.25 fills a quarter of the track.
            Box(Modifier.fillMaxWidth(progress).height(2.dp).background(SleeplessRed))
        }
    }
}

/**
 * An icon button with an optional caption beneath it, used for the right-edge actions.
 */
@Composable
private fun ShortAction(icon: androidx.compose.ui.graphics.vector.ImageVector, description: String, label: String?, tint: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(onClick = onClick) {
            Icon(icon, contentDescription = description, tint = tint, modifier = Modifier.size(30.dp))
        }
        if (label != null) Kicker(label, color = TextHi)
    }
}

/**
 * A row of short tiles on Home (all shorts) or on a channel page ([channelId]); a tile opens the
 * player at that short. Nothing shows while loading, on failure, or when there are none.
 */
@Composable
fun ShortsShelf(repo: SleeplessRepository, nav: NavHostController, channelId: Int? = null) {
    // Reset when the channel changes, so a channel page never shows another channel's tiles.
    var shorts by remember(channelId) { mutableStateOf<List<ShortVideo>>(emptyList()) }
    // A failure leaves the list empty, which hides the shelf.
    LaunchedEffect(channelId) {
        runCatching {
            // No start short is given here, unlike the player's requests.
            if (channelId != null) repo.channelShorts(channelId, 0, SHELF_COUNT) else repo.shorts(0, SHELF_COUNT)
        }.onSuccess { shorts = it.items }
    }
    // Nothing is drawn at all until at least one short has arrived.
    if (shorts.isEmpty()) return
    // Chooses the channel-limited player route or the all-shorts route, both starting at the
    // tapped short.
    fun open(short: ShortVideo) =
        nav.navigate(if (channelId != null) Dest.channelShorts(channelId, short.id) else Dest.shortsAt(short.id))

    Column(Modifier.fillMaxWidth()) {
        // All opens the player at the shelf's first short.
        SectionHeader("Shorts", actionLabel = "All") { open(shorts.first()) }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys carry a prefix, which keeps them apart from other keys in the same list.
            items(shorts, key = { "short-${it.id}" }) { short ->
                ShortTile(repo, short) { open(short) }
            }
        }
    }
}

/** A 9:16 tile: poster, title and views. */
@Composable
private fun ShortTile(repo: SleeplessRepository, short: ShortVideo, onClick: () -> Unit) {
    // Same background resolution and thumbnail fallback as the full-screen page.
    val poster = rememberAbsolute(repo, short.poster) { repo.videoThumbUrl(short.id) }
    // At 120 dp wide, the 9:16 ratio makes a tile about 213 dp tall.
    Box(Modifier.width(120.dp).aspectRatio(9f / 16f).brandCard(color = Surface2).clickable(onClick = onClick)) {
        if (poster != null) {
            AsyncImage(fadeModel(poster), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(Ink.copy(alpha = 0.55f))
                .padding(8.dp),
        ) {
            Text(short.title, style = MaterialTheme.typography.labelLarge, color = TextHi, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Kicker("${compactCount(short.views)} views", color = TextSec)
        }
    }
}
