/*
 * Renders the home feed and drives its loading. HomeScreen keeps the feed, the For You page, an
 * error message and a refreshing flag in remembered state. load() fetches the feed and the For You
 * page at the same time in the composition's coroutine scope, and both the first composition and
 * the refresh button call it. A `when` over that state picks skeletons, an error panel or the full
 * LazyColumn. Latest uploads already shown in a For You row are filtered out of that list. OsdHero
 * draws a ticking status card, rememberAbsolute resolves thumbnail paths in the background, and
 * HomeScreenLambdas holds shared composable lambdas that are passed in as slot content.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.clockLabel
import co.bridador.streams.data.model.Feed
import co.bridador.streams.data.model.ForYouPage
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.clockHms
import co.bridador.streams.platform.epochMillis
import co.bridador.streams.resources.Res
import co.bridador.streams.resources.bg_home_wash
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.nav.LocalOpenDrawer
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.OsdGreen
import co.bridador.streams.ui.theme.LampRed
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.bottomHairline
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.monoLabel
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec

import coil3.compose.AsyncImage

import kotlin.random.Random

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.painterResource

/**
 * Passed as the limit to repo.forYou, so it caps how many recommendations each load requests.
 */
private const val FOR_YOU_COUNT = 10

/**
 * The home feed: an on-air hero, live streams, the For You rails, the Shorts shelf,
 * upcoming streams and the latest uploads.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(repo: SleeplessRepository, nav: NavHostController) {
    // The last feed that loaded; a failed refresh leaves it in place.
    var data by remember { mutableStateOf<Feed?>(null) }
    var forYou by remember { mutableStateOf<ForYouPage?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows skeletons, before LaunchedEffect has run load().
    var refreshing by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // Each call launches in the remembered scope, so the work is cancelled when HomeScreen leaves
    // composition.
    fun load() {
        refreshing = true
        scope.launch {
            // Fetch the recommendations alongside the feed; a failed call leaves them null.
            val forYouDeferred = async { runCatching { repo.forYou(limit = FOR_YOU_COUNT) }.getOrNull() }

            // On failure only error changes and data keeps its old value. A refresh that fails
            // after a successful load therefore keeps showing the old feed, because the error
            // panel appears only while data is null.
            try {
                data = repo.feed()
                error = null
            } catch (t: Throwable) {
                error = ApiErrors.message(t, "Couldn't load the feed.")
            }
            // Awaited after the feed, so the recommendations and the end of refreshing land
            // together. Each load replaces forYou, with null if that call failed.
            forYou = forYouDeferred.await()
            // Cleared on success and on failure alike, after data or error has been set.
            refreshing = false
        }
    }

    // Initial load.
    LaunchedEffect(Unit) { load() }

    // Layers from back to front: the Ink fill, the background art at 38% opacity, then the app bar
    // and the feed.
    Box(Modifier.fillMaxSize().background(Ink)) {
        // Faint background art behind the whole feed.
        Image(
            painter = painterResource(Res.drawable.bg_home_wash),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
            alpha = 0.38f,
        )
        Column(Modifier.fillMaxSize()) {
        // The transparent container lets the background art show through the bar.
        TopAppBar(
            title = { },
            navigationIcon = HomeScreenLambdas.wordmark,
            actions = {
                IconButton(onClick = { nav.navigate("search") { launchSingleTop = true } }, content = HomeScreenLambdas.searchIcon)
                IconButton(onClick = { load() }, content = HomeScreenLambdas.refreshIcon)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = androidx.compose.ui.graphics.Color.Transparent),
            modifier = Modifier.bottomHairline(),
        )

        // Copied into a local val so the checks below can smart-cast it; data is a delegated
        // property.
        val d = data
        when {
            // Skeletons appear only while nothing has loaded yet. A refresh over an existing feed
            // keeps the feed on screen.
            refreshing && d == null -> {
                // Structured skeletons in place of a spinner.
                LazyColumn {
                    item(content = HomeScreenLambdas.heroPlaceholder)
                    items(3, itemContent = HomeScreenLambdas.cardPlaceholder)
                }
            }
            // Shown only when the first load failed. The text is the message from ApiErrors plus a
            // hint about the server URL.
            error != null && d == null -> Column {
                StateMessage(
                    title = "Couldn't load the feed",
                    message = "${error}\nIf this keeps happening, check the server URL in Settings.",
                    icon = Icons.Filled.CloudOff,
                    actionLabel = "Try again",
                    onAction = { load() },
                )
                // Gives a way into saved downloads while the feed can't be reached.
                OfflineDownloadsLink { nav.navigate("downloads") }
            }
            else -> {
                // Non-null here. load() always sets either data or error before it clears
                // refreshing, and error is cleared only when data is set. So d being null, error
                // being null and refreshing being false never happen at once.
                val f = d!!
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 28.dp),
                ) {
                    // Always gets a real count here, so the hero shows ON AIR or OFF AIR and never
                    // the tuning text.
                    item { OsdHero(f.live.size) }
                    if (f.live.isNotEmpty()) {
                        item { SectionHeader("Live & upcoming") }
                        // Each section prefixes its keys so the same id in two sections can't
                        // collide inside this one LazyColumn.
                        items(f.live, key = { "live-${it.id}" }) { LiveItem(it, repo, nav) }
                    }

                    // For You block: the Continue Watching rail and the recommendations,
                    // shown only once the page has loaded.
                    val fy = forYou
                    // The whole For You block is skipped while the page is null, that is, before
                    // it arrives or after a failed call.
                    if (fy != null) {
                        if (fy.continueWatching.isNotEmpty()) {
                            item {
                                SectionHeader("Continue watching", actionLabel = "History") { nav.navigate("history") }
                                // A horizontal rail nested inside a single vertical item.
                                LazyRow(
                                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    items(fy.continueWatching, key = { "cw-${it.id}" }) {
                                        ContinueItem(it, repo, nav)
                                    }
                                }
                            }
                        }
                        // The header is added even when fy.videos is empty.
                        item { SectionHeader("Recommended for you", actionLabel = "Trending") { nav.navigate("trending") } }
                        items(fy.videos, key = { "fy-${it.id}" }) { RecommendedItem(it, repo, nav) }
                    }

                    // Never list a video that's already in a For You row.
                    val shownVideoIds = fy?.let { page ->
                        buildSet {
                            page.videos.forEach { add(it.id) }
                            page.continueWatching.forEach { add(it.id) }
                        }
                    } ?: emptySet()
                    val recentVods = f.recent.filterNot { it.id in shownVideoIds }

                    // Shorts shelf ahead of the latest uploads.
                    item(key = "shorts-shelf") { ShortsShelf(repo, nav) }

                    // Upcoming scheduled livestreams.
                    item(key = "upcoming") { UpcomingRail(repo, nav) }

                    item { SectionHeader("Latest") }

                    // This checks the unfiltered list. When every recent upload is already in a
                    // For You row, neither this message nor any row appears under Latest.
                    if (f.recent.isEmpty()) {
                        item {
                            StateMessage(
                                title = "Nothing here yet",
                                message = "New uploads will show up here.",
                            )
                        }
                    }

                    items(recentVods, key = { "vod-${it.id}" }) { v ->
                        RecentItem(v, repo, nav)
                    }
                    // The trailing gap follows the same unfiltered check.
                    if (f.recent.isNotEmpty()) {
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                }
            }
        }
        }
    }
}

/** The wordmark: a red square followed by the two-tone title. */
@Composable
private fun BrandWordmark() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).background(SleeplessRed))
        Spacer(Modifier.width(10.dp))
        // Both words share one style, and only the second gets the RedBright color.
        GlitchText(
            "SLEEPLESS",
            style = MaterialTheme.typography.titleLarge.copy(fontSize = 21.sp),
        )
        Spacer(Modifier.width(7.dp))
        GlitchText(
            "STREAMS",
            style = MaterialTheme.typography.titleLarge.copy(fontSize = 21.sp),
            color = RedBright,
        )
    }
}

/** The on-air hero card; "▶ PLAY  SP" followed by a clock that re-ticks every second. */
@Composable
private fun OsdHero(liveCount: Int?) {
    // Real wall-clock: refresh the readout on each whole second.
    var clock by remember { mutableStateOf(nowClock()) }
    // The effect is keyed on Unit, so it runs for as long as the hero stays composed. Each delay
    // waits until the next whole second. For example, if epochMillis ends in 250, the delay is 750
    // ms, so the readout changes close to the second boundary instead of drifting.
    LaunchedEffect(Unit) {
        while (true) {
            clock = nowClock()
            delay(1_000L - (epochMillis() % 1_000L))
        }
    }
    // A null count counts as zero here, so the badge says OFF AIR while loading. Only the headline
    // below tells null apart from zero.
    val onAir = (liveCount ?: 0) > 0

    // Broadcast-monitor look: random static dots plus scanlines over the shared [brandCard].
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .brandCard(color = Color(0xFF0A0909))
            .drawBehind {
                // The fixed seed makes every redraw place the dots in the same spots, so the
                // static doesn't change each time the card is drawn.
                val rnd = Random(1337)
                // 900 dots, each white at an opacity from 0 to 0.1, with a radius of 0.6 dp
                // converted to pixels through density.
                repeat(900) {
                    val a = rnd.nextFloat() * 0.1f
                    drawCircle(
                        color = Color.White.copy(alpha = a),
                        radius = density * 0.6f,
                        center = Offset(rnd.nextFloat() * size.width, rnd.nextFloat() * size.height),
                    )
                }
                // Horizontal lines every 3 px, each 1 px wide, run from the top edge down to the
                // card's height.
                var y = 0f
                while (y < size.height) {
                    drawLine(Color(0x59000000), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                    y += 3f
                }
            }
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Top OSD strip: status (green) + REC (red-lit), broadcast-switcher style.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Kept to one line so the changing clock can't wrap the strip.
            Text("▶ PLAY  SP  $clock", color = OsdGreen, style = monoLabel, maxLines = 1)
            Spacer(Modifier.weight(1f))
            Text("● REC", color = LampRed, style = monoLabel)
        }
        Spacer(Modifier.height(18.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            LiveBadge(text = if (onAir) "ON AIR" else "OFF AIR")
        }
        Spacer(Modifier.height(12.dp))
        // null gives "TUNING IN…", 1 gives the singular line, 3 gives "3 CHANNELS ARE LIVE", and 0
        // gives "NOBODY IS LIVE RIGHT NOW".
        GlitchText(
            when {
                liveCount == null -> "TUNING IN…"
                onAir -> if (liveCount == 1) "1 CHANNEL IS LIVE" else "$liveCount CHANNELS ARE LIVE"
                else -> "NOBODY IS LIVE RIGHT NOW"
            },
            Modifier.fillMaxWidth(),
            MaterialTheme.typography.headlineMedium,
            glitchLayers = 2,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            if (onAir) "Tap a stream below to tune in." else "Catch up on the latest uploads below until the next stream.",
            style = MaterialTheme.typography.bodyMedium,
            color = TextSec,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** [path] made absolute against the server in the background; null until then. */
@Composable
private fun rememberAbsolute(repo: SleeplessRepository, path: String?): String? {
    // Keying on path sets url back to null as soon as the path changes, so an old thumbnail never
    // shows for a new video.
    var url by remember(path) { mutableStateOf<String?>(null) }
    // Restarts whenever path changes. A call that throws leaves the result null, and the caller
    // then draws no image.
    LaunchedEffect(path) { url = runCatching { repo.absolute(path) }.getOrNull() }
    return url
}

/** A started video in the Continue watching rail: thumbnail with how far it was watched. */
@Composable
private fun ContinueItem(video: Video, repo: SleeplessRepository, nav: NavHostController) {
    val thumb = rememberAbsolute(repo, video.thumbnail)
    // A fixed 200 dp width gives every rail card the same size.
    Column(Modifier.width(200.dp).clickable { nav.navigate(Dest.watchVideo(video.id)) }) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).brandCard(color = Surface2)) {
            if (thumb != null) {
                AsyncImage(fadeModel(thumb), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp).background(Ink.copy(alpha = 0.6f))) {
                // The progress bar width is the watched fraction, clamped to 0–1, with null as 0.
                // For example, 0.35 fills 70 dp of the 200 dp card, and 1.4 fills all of it.
                Box(Modifier.fillMaxWidth((video.watchedFraction ?: 0.0).toFloat().coerceIn(0f, 1f)).height(3.dp).background(SleeplessRed))
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(video.title, style = MaterialTheme.typography.titleSmall, color = textHi, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The channel line is left out when the name is null.
        video.channelName?.let { Kicker(it) }
    }
}

/** A For You recommendation, as a list row. */
@Composable
private fun RecommendedItem(video: Video, repo: SleeplessRepository, nav: NavHostController) {
    // Recommendations reuse the shared list row instead of the large card used for Latest.
    VideoRow(video, repo, nav)
}

/** A latest upload as a full-width card: thumbnail, title, channel, views and date, card menu. */
@Composable
private fun RecentItem(video: Video, repo: SleeplessRepository, nav: NavHostController) {
    // May be null. In that case onLongClick is null too, and a long press does nothing.
    val saveTo = LocalSaveToList.current
    val thumb = rememberAbsolute(repo, video.thumbnail)
    Column(
        Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { nav.navigate(Dest.watchVideo(video.id)) },
                onLongClick = saveTo?.let { save -> { save(video.id) } },
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).brandCard(color = Surface2)) {
            if (thumb != null) {
                AsyncImage(fadeModel(thumb), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // The duration pill is skipped for a length of zero or less.
            if (video.length > 0) {
                Pill(clockLabel(video.length), modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp))
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(video.title, style = MaterialTheme.typography.titleMedium, color = textHi, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                // listOfNotNull drops any null part, so a missing channel name leaves just the
                // views and the date, joined by " · ".
                Kicker(listOfNotNull(video.channelName, "${compactCount(video.views)} views", shortDate(video.uploadDate)).joinToString(" · "))
            }
            // Tells the card menu that this item is a video and passes its ids and title.
            CardMenuButton(repo, "video", video.id, video.channelId, video.title)
        }
    }
}

/** Current local wall-clock time from the platform. */
private fun nowClock(): String = clockHms()

/**
 * Each composable lambda here is created once, so a slot gets the same instance on every
 * recomposition instead of a new lambda.
 */
internal object HomeScreenLambdas {
  val wordmark: @Composable (() -> Unit) = @Composable {
    BrandWordmark()
  }

  // A null count makes the hero show its "TUNING IN…" state while the feed loads.
  val heroPlaceholder: @Composable (LazyItemScope.() -> Unit) = @Composable {
    OsdHero(liveCount = null)
  }

  val menuIcon: @Composable (() -> Unit) = @Composable {
    Icon(
      imageVector = Icons.Filled.Menu,
      contentDescription = "Open menu",
      tint = textHi,
    )

  }

  // The menu button is only shown when a drawer opener is provided.
  val menuButton: @Composable (() -> Unit) = @Composable {
    // A null opener emits nothing, so the slot stays empty. The button reuses menuIcon as its
    // content.
    LocalOpenDrawer.current?.let { open ->
      IconButton(onClick = open, content = menuIcon)
    }
  }

  // A header for the live section.
  val liveNowHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionHeader(
      title = "Live now",
    )

  }

  val recentUploadsHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionHeader(
      title = "Recent uploads",
    )

  }

  val noVideosMessage: @Composable (LazyItemScope.() -> Unit) = @Composable {
    StateMessage(
      title = "No videos yet",
      message = "New uploads show up here as soon as they're published.",
      icon = Icons.Filled.VideoLibrary,
    )
  }

  // Uses the muted color and allows up to two lines, so the tip can wrap on narrow screens.
  val saveTip: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Kicker(
      text = "Tip: long-press a video to save it to a list",
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
      color = textMut,
      maxLines = 2,
    )

  }

  // The item index is ignored, so every placeholder looks the same.
  val cardPlaceholder: @Composable (LazyItemScope.(Int) -> Unit) = @Composable {
    VideoCardShimmer()
  }

  val searchIcon: @Composable (() -> Unit) = @Composable {
    Icon(
      imageVector = Icons.Filled.Search,
      contentDescription = "Search",
      tint = textHi,
    )

  }

  // Tinted with the secondary text color, while the search icon uses the high-emphasis color.
  val refreshIcon: @Composable (() -> Unit) = @Composable {
    Icon(
      imageVector = Icons.Filled.Refresh,
      contentDescription = "Refresh",
      tint = textSec,
    )

  }
}
