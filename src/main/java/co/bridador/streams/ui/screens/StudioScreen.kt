/*
 * Builds the Studio screen, where a creator picks one of their channels, sees that channel's
 * summary card, filters its videos and opens one; it also holds the entry card and state chip used
 * on other screens. StudioScreen keeps all of its state in remembered MutableState holders. It
 * passes the holders themselves, not their values, to the top-level helpers, so the chip rows and
 * retry actions write straight back into the screen's state. Data flows from the home fetch to
 * channel selection to loadVideos, which fills the video list, clears the error and rebuilds the
 * per-video thumbnail map. Changing the channel or the filter sets the list to null before
 * reloading, so the list area shows the spinner until the new result arrives.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavHostController
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.model.StudioChannel
import co.bridador.streams.data.model.StudioHome
import co.bridador.streams.data.model.StudioVideo
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.data.repo.StudioLogic
import co.bridador.streams.platform.formatLocalDateTime
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.Amber
import co.bridador.streams.ui.theme.CardRadius
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextFaint
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.amber
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.monoLabel
import co.bridador.streams.ui.theme.positive
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.surface3
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun StudioScreen(repo: SleeplessRepository, nav: NavHostController) {
    // Null until the first successful home fetch; a later failed fetch keeps the last value, so
    // once something has loaded the screen never drops back to the spinner.
    var home by remember { mutableStateOf<StudioHome?>(null) }
    // Set when the home call returns null; the layout checks it before anything else, so it wins
    // over both the error and the loading state.
    var missing by remember { mutableStateOf(false) }
    // One error slot shared by the home fetch and every video load, and each success clears it;
    // the holder is kept apart from the delegate so the helpers can write to it.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Selected channel id, or null when the account has no channels; while it is null, loadVideos
    // returns without launching anything.
    val channelIdState = remember { mutableStateOf<Int?>(null) }
    var channelId by channelIdState
    // Filter key passed to the videos call; it survives channel switches, so picking another
    // channel reloads with the filter already chosen.
    val filterState = remember { mutableStateOf("all") }
    val filter by filterState
    // Null means not loaded yet (spinner or error item) and empty means loaded with no matches;
    // the helpers reset it to null before each reload.
    val videosState = remember { mutableStateOf<List<StudioVideo>?>(null) }
    val videos by videosState
    // Thumbnail URLs resolved per video.
    val thumbsState = remember { mutableStateOf<Map<Int, String?>>(emptyMap()) }
    val thumbs by thumbsState
    // Scope tied to this composition, so loads launched from it are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Chains the home call, then channel selection, then a video load for the chosen channel; it
    // runs on every resume and from the retry action of the home error.
    fun load() {
        scope.launch {
            val h = runCatching { repo.studio.home() }.getOrElse {
                // A failed home fetch leaves any earlier `home` in place.
                error = ApiErrors.message(it, "Couldn't load your channels.")
                return@launch
            } ?: run {
                // A missing Studio (null home) is recorded separately from a generic error so it
                // gets its own message.
                missing = true
                return@launch
            }
            // Only reached with a non-null home, so both failure flags are cleared before the new
            // home is published.
            missing = false
            error = null
            home = h
            // Keep any still-accessible prior selection; else default
            // to the first channel.
            val id = if (channelId != null && h.channels.any { it.id == channelId }) channelId
            else h.channels.firstOrNull()?.id
            // Written before the video load because loadVideos reads the holder rather than a
            // value; for example, a saved id 7 stays 7 with channels 3 and 7, but becomes 3 with
            // channels 3 and 5.
            channelId = id
            id ?: return@launch // zero channels renders the empty state below
            // The error is only shown while no list is shown yet, so a failed refresh
            // on resume keeps the old videos on screen.
            loadVideos(scope, channelIdState, repo, filterState, videosState, errorState, thumbsState)
        }
    }

    // Reload every time the screen resumes.
    LifecycleResumeEffect(Unit) {
        load()
        // The effect must return this result; nothing is torn down on pause, so loads already
        // launched keep running.
        onPauseOrDispose { }
    }

    Column(Modifier.fillMaxSize().background(Ink)) {
        SleeplessTopBar(title = "STUDIO", onBack = { nav.popBackStack() })

        // Copied to a local so the smart cast to non-null holds through the branches below.
        val h = home
        // Branch order matters: missing comes before error, and the home error only shows while no
        // home exists, so a failed refresh after a success leaves the loaded screen in place.
        when {
            missing -> StateMessage(
                "Studio isn't on this server yet",
                "Manage your videos on the website for now.",
                icon = Icons.Filled.VideoLibrary,
            )
            h == null && error != null -> StateMessage(
                "Couldn't load Studio", error, actionLabel = "Try again", onAction = ::load,
            )
            h == null -> LoadingBox()
            h.channels.isEmpty() -> StateMessage(
                title = "You don't own any channels yet",
                message = "Create one on the website, then manage it here.",
                icon = Icons.Outlined.Tv,
            )
            else -> {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                    // The picker only earns its row when there's something to
                    // pick between; a single-channel account just gets the
                    // channel line.
                    if (h.channels.size > 1) {
                        item {
                            // The state holders go in rather than their values, so a tap writes
                            // the screen's own state.
                            channelChipRow(h, scope, repo, channelIdState, videosState, filterState, errorState, thumbsState)
                        }
                    }
                    // The header shows only when the selected channel is found.
                    val channel = h.channels.firstOrNull { it.id == channelId }
                    if (channel != null) {
                        item { ChannelItem(nav, channel, repo) }
                    }
                    item {
                        // Each key is sent to `repo.studio.videos` as the filter; the initial
                        // `filter` value "all" is the first entry.
                        StudioFilterRow(scope, repo, filterState, videosState, channelIdState, errorState, thumbsState)
                    }
                    // Local copy so the smart cast holds in the branches below.
                    val vids = videos
                    when {
                        // Failure with nothing cached: say so (with retry) rather
                        // than sit on a spinner forever.
                        vids == null && error != null -> item {
                            StudioLoadError(scope, repo, errorState, channelIdState, filterState, videosState, thumbsState)
                        }
                        vids == null -> item { LoadingBox() }
                        vids.isEmpty() -> item {
                            StateMessage(
                                title = if (filter == "all") "No videos yet" else "Nothing here",
                                message = if (filter == "all") "Uploads and stream recordings land here."
                                else "No videos match this filter.",
                                icon = Icons.Filled.VideoLibrary,
                            )
                        }
                        else -> items(vids, key = { it.id }) { v ->
                            StudioVideoRow(v, thumbs[v.id]) { nav.navigate(Dest.studioVideo(v.id)) }
                        }
                    }
                }
            }
        }
    }
}

/** Loads the selected channel's videos for the current filter and their thumbnail URLs. */
private fun loadVideos(
    scope: CoroutineScope,
    channelId: MutableState<Int?>,
    repo: SleeplessRepository,
    filter: MutableState<String>,
    videos: MutableState<List<StudioVideo>?>,
    error: MutableState<String?>,
    thumbs: MutableState<Map<Int, String?>>,
) {
    // A null channel means there is nothing to load, so no coroutine is started.
    val cid = channelId.value ?: return
    scope.launch {
        // The filter is read here, when the coroutine runs, so a chip that has just written the
        // holder is honoured.
        runCatching { repo.studio.videos(cid, filter.value) }
            .onSuccess {
                // On success the error is cleared and the thumbnail map is rebuilt from scratch,
                // so entries for videos no longer in the list are dropped.
                videos.value = it
                error.value = null
                thumbs.value = it.associate { v -> v.id to repo.studio.thumbUrl(v) }
            }
            .onFailure { error.value = ApiErrors.message(it, "Couldn't load your videos.") }
    }
}

/** Horizontally scrolling row of filter chips; picking one clears the list and reloads it. */
@Composable
private fun LazyItemScope.StudioFilterRow(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    filter: MutableState<String>,
    videos: MutableState<List<StudioVideo>?>,
    channelId: MutableState<Int?>,
    error: MutableState<String?>,
    thumbs: MutableState<Map<Int, String?>>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each entry destructures into the key sent to the videos call and the chip label; a chip
        // is selected when its key equals the current filter.
        StudioLogic.FILTERS.forEach { (key, label) ->
            FilterChip(
                selected = filter.value == key,
                onClick = {
                    filter.value = key
                    videos.value = null
                    loadVideos(scope, channelId, repo, filter, videos, error, thumbs)
                },
                label = { Text(label) },
                colors = studioChipColors(),
            )
        }
    }
}

/** Error message shown when the videos couldn't be loaded, with a retry action. */
@Composable
private fun LazyItemScope.StudioLoadError(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    error: MutableState<String?>,
    channelId: MutableState<Int?>,
    filter: MutableState<String>,
    videos: MutableState<List<StudioVideo>?>,
    thumbs: MutableState<Map<Int, String?>>,
) {
    // Retry reloads only the videos, reusing the current channel and filter from their holders.
    StateMessage(
        "Couldn't load your videos",
        error.value,
        actionLabel = "Try again",
        onAction = { loadVideos(scope, channelId, repo, filter, videos, error, thumbs) },
    )
}

/** A single stat tile: value over a kicker label. */
@Composable
private fun Stat(label: String, value: Int) {
    Column {
        // The number is shortened by compactCount before it is shown, with the label underneath.
        Text(compactCount(value), style = MaterialTheme.typography.titleMedium, color = textHi)
        Kicker(label, color = textMut)
    }
}

/** Filter chip colours; the selected filter is shown in sleeplessRed with white text. */
@Composable
fun studioChipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    containerColor = surface2,
    labelColor = textSec,
    selectedContainerColor = sleeplessRed,
    selectedLabelColor = androidx.compose.ui.graphics.Color.White,
)

// Clickable row for one studio video: a thumbnail or placeholder, the title, the state chip,
// view counts and premiere or media details.
@Composable
private fun StudioVideoRow(v: StudioVideo, thumb: String?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Fixed at 120dp wide with a 16:9 ratio, so every row keeps the same height whether or not
        // an image loads.
        Box(Modifier.width(120.dp).aspectRatio(16f / 9f).brandCard(background = Surface2), contentAlignment = Alignment.Center) {
            if (thumb != null) {
                AsyncImage(
                    model = fadeModel(thumb), contentDescription = null,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(CardRadius)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(Icons.Filled.VideoLibrary, null, tint = TextMut)
            }
            // A zero or negative length hides the duration pill; StudioLogic.clock formats any
            // positive length.
            if (v.length > 0.0) {
                Pill(
                    label = StudioLogic.clock(v.length),
                    modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Blank titles, including whitespace-only ones, fall back to Untitled.
            Text(v.title.ifBlank { "Untitled" }, style = MaterialTheme.typography.titleSmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis, color = TextHi)
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                StateChip(v.state)
                Spacer(Modifier.width(6.dp))
                // The end-screen count only adds a yes-or-no suffix; its number itself is not
                // shown.
                Kicker(
                    text = compactCount(v.views) + " views" +
                        if (v.endScreenCount > 0) " · end screen" else "",
                    color = TextMut,
                )
            }
            // The let block ends in an if, so it yields Unit even when the start time fails to
            // parse. The run fallback therefore runs only when premiere is null, and a premiere
            // with an unparsable start shows no line at all.
            v.premiere?.let { p ->
                val iso = UpcomingTime.parseIsoMillis(p.startAt)
                if (iso != null) {
                    Text(
                        "Premieres " + formatLocalDateTime(iso),
                        style = MaterialTheme.typography.bodySmall, color = Amber, maxLines = 1,
                    )
                }
            } ?: run {
                Text(
                    StudioLogic.mediaLine(v.media, v.processing),
                    style = MaterialTheme.typography.bodySmall, color = TextFaint, maxLines = 1,
                )
            }
        }
        Icon(Icons.Filled.ChevronRight, null, tint = TextMut)
    }
}

/** Small rounded chip showing the upper-cased label of a stream state, coloured by state. */
@Composable
fun StateChip(state: String) {
    // Every state other than the three named ones, including unknown values, gets the red pair.
    val (bg, fg) = when (state) {
        "scheduled" -> Color(0x33D8C18A) to amber
        "processing" -> surface3 to textSec
        "published" -> Color(0x3380DEC1) to positive
        else -> Color(0x33FF4D55) to redBright
    }
    Text(
        text = StudioLogic.stateLabel(state).uppercase(),
        color = fg,
        style = monoLabel,
        modifier = Modifier
            .clip(RoundedCornerShape(2.dp))
            .background(bg)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

// Loads whether the studio is available and, when it is,
// draws a tappable card that opens the studio screen.
@Composable
fun StudioEntryRow(repo: SleeplessRepository, nav: NavHostController, modifier: Modifier = Modifier) {
    // Hidden until the availability check returns true, so nothing is drawn while it runs or when
    // the studio is unavailable.
    var show by remember { mutableStateOf(false) }
    // Keyed on Unit, so the check runs once each time the row enters composition.
    LaunchedEffect(Unit) { show = repo.studio.available() }
    if (!show) return
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .brandCard().clickable { nav.navigate("studio") }.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.VideoLibrary, null, tint = redBright)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text("Studio", color = textHi, style = MaterialTheme.typography.titleSmall)
            Text("Edit, schedule and publish your videos; thumbnails and end screens",
                color = textMut, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = textMut)
    }
}

// Scrollable row of channel chips; tapping a chip selects that channel, clears the
// current video list and reloads the videos for it.
@Composable
private fun LazyItemScope.channelChipRow(
    home: StudioHome,
    scope: CoroutineScope,
    repo: SleeplessRepository,
    channelId: MutableState<Int?>,
    videos: MutableState<List<StudioVideo>?>,
    filter: MutableState<String>,
    error: MutableState<String?>,
    thumbs: MutableState<Map<Int, String?>>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        home.channels.forEach { channel ->
            val id = channel.id
            val selected = id == channelId.value
            // Keyed on the channel, scope and repo; the lambda reads the holders only when tapped,
            // so it never acts on a stale selection or filter.
            val onClick = remember(channel, scope, repo) {
                {
                    channelId.value = channel.id
                    videos.value = null
                    loadVideos(
                        scope = scope,
                        channelId = channelId,
                        repo = repo,
                        filter = filter,
                        videos = videos,
                        error = error,
                        thumbs = thumbs
                    )
                }
            }
            FilterChip(
                selected = selected,
                onClick = onClick,
                label = { Text(channel.name, maxLines = 1) },
                colors = studioChipColors()
            )
        }
    }
}

// Card for one studio channel: header with avatar and live badge, counts, and a link to its scheduled streams.
@Composable
private fun LazyItemScope.ChannelItem(nav: NavHostController, channel: StudioChannel, repo: SleeplessRepository) {
	Column(modifier = Modifier.fillMaxWidth().padding(16.dp).brandCard().padding(16.dp)) {
		Row(verticalAlignment = Alignment.CenterVertically) {
			// Keyed on the image, so a new image resets the URL to null and the avatar shows
			// without a picture until the lookup below finishes.
			val img = remember(channel.image){ mutableStateOf<String?>(value = null)}
			// Resolves the avatar image again whenever the channel's image changes.
			LaunchedEffect(channel.image) { img.value = repo.absolute(channel.image) }
			Avatar(avatarUrl = img.value, name = channel.name, size = 44.dp)
			Spacer(Modifier.width(12.dp))
			Column(modifier = Modifier.weight(1f)) {
				Text(
					text = channel.name, color = textHi,
					style = MaterialTheme.typography.titleMedium,
					maxLines = 1, overflow = TextOverflow.Ellipsis
				)
				Kicker(text = compactCount(n = channel.subscribers) + " subscribers", color = textMut)
			}
			// The live badge appears only while the channel reports that it is live.
			if (channel.isLive) LiveBadge()
		}
		Spacer(Modifier.height(12.dp))
		Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
			// The three counts come straight from the channel model, and Stat shortens each one.
			Stat(label = "Videos", value = channel.videoCount)
			Stat(label = "Drafts", value = channel.draftCount)
			Stat(label = "Processing", value = channel.processingCount)
		}
		Spacer(Modifier.height(12.dp))
		Row(
			modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(buttonRadius))
				.background(color = surface2)
				.clickable { nav.navigate(route = Dest.studioSchedule(channelId = channel.id)) }
				.padding(horizontal = 12.dp, vertical = 12.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			Icon(imageVector = Icons.Filled.CalendarMonth, contentDescription = null, tint = redBright)
			Spacer(Modifier.width(10.dp))
			Column(modifier = Modifier.weight(1f)) {
				Text(
					text = "Scheduled streams", color = textHi,
					style = MaterialTheme.typography.titleSmall
				)
				Text(
					text = "Announce a live stream so viewers can get a reminder",
					color = textMut, style = MaterialTheme.typography.bodySmall
				)
			}
			Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textMut)
		}
	}
}
