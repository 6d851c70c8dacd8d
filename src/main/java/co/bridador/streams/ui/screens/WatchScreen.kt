/*
 * Builds the watch page for a video, a channel's live stream or a playlist entry, and hands
 * playback to the shared player host. WatchScreen keeps all page state in remembered MutableState
 * holders and passes those same holders down, so the list builders and action helpers write into
 * the state the screen reads. One keyed effect loads the video or channel, falling back to a
 * finished download on failure, then fills in channel, like, comment and related data. A second
 * effect starts playback once a url is set and no age gate is up or pending. The lazy list, menus
 * and sheets read that state, and the helpers run network work in the screen's coroutine scope,
 * with toggleSub and toggleLike rolling back their optimistic change on failure.
 */
package co.bridador.streams.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.PlaylistAddCheck
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.BlockSet
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.Resume
import co.bridador.streams.data.clockLabel
import co.bridador.streams.data.model.Chapter
import co.bridador.streams.data.model.Comment
import co.bridador.streams.data.model.EndScreenItem
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.model.VideoCard
import co.bridador.streams.data.model.aiLabel
import co.bridador.streams.data.repo.AnalyticsLogic
import co.bridador.streams.data.repo.CardMenuLogic
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.download.DownloadLogic
import co.bridador.streams.platform.LocalPlatform
import co.bridador.streams.platform.PlatformServices
import co.bridador.streams.platform.epochMillis
import co.bridador.streams.playback.NowPlaying
import co.bridador.streams.playback.PlayerCaption
import co.bridador.streams.playback.PlayerHost
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.player.EndScreenSlot
import co.bridador.streams.ui.player.WatchPlayerSlot
import co.bridador.streams.ui.theme.ButtonRadius
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.Line
import co.bridador.streams.ui.theme.LineStrong
import co.bridador.streams.ui.theme.Positive
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.brandFont
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.lineStrong
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.surface3
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The watch page for routes watch/video/{id}, watch/live/{channelId} and watch/playlist/{list}/{id}:
 * [videoId] for a video, [liveChannelId] (and no video id) for a channel's live stream, and
 * [playlistId] when the video plays as part of a playlist.
 */
@Composable
fun WatchScreen(repo: SleeplessRepository, nav: NavHostController, videoId: Int?, liveChannelId: Int?, playlistId: Int? = null) {
    // The platform supplies the player host, the download store and the share action used across
    // this screen.
    val platform = LocalPlatform.current
    val host = platform.player
    // Scope tied to this composition: the subscribe, like, comment, unblock and age-check
    // coroutines launched from callbacks below are cancelled when the screen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // One terms gate serves both the live chat panel and the comment composer; comment posting
    // goes through its require and requireAgain calls.
    val terms = rememberTermsGate(repo)
    val uriHandler = LocalUriHandler.current
    // The player slot is held under this back-stack entry's id, the id the root compares it with.
    val owner = (LocalViewModelStoreOwner.current as? NavBackStackEntry)?.id ?: "watch"
    // What the player is keyed by: "video:<id>" for a video (ProgressReporter reads this form),
    // "live:<channelId>" for a live stream.
    val playerKey = videoId?.let { "video:$it" } ?: liveChannelId?.let { "live:$it" } ?: ""
    // An empty url means nothing is playable yet; the play effect returns early while it stays
    // empty, so a failed or premiere load never starts the player.
    var playUrl by remember { mutableStateOf("") }
    // Left empty when no artwork is known; the play effect then passes null rather than an empty
    // string.
    var artworkUrl by remember { mutableStateOf("") }
    // An empty title also marks the page as not loaded: WatchDetailsItem shows the premiere or
    // error panel, and hides the meta line and download chip, only while it is empty.
    val title = remember { mutableStateOf("") }
    val channelName = remember { mutableStateOf("") }
    // Stays null until the follow-up channel lookup succeeds.
    val avatarUrl = remember { mutableStateOf(null as String?) }
    // While null, the channel row is not clickable and toggleSub returns without doing anything.
    val channelId = remember { mutableStateOf(null as Int?) }
    // Flipped optimistically by toggleSub, and also set by an end-screen subscribe when that
    // tile's channel is this page's channel.
    val subscribed = remember { mutableStateOf(false) }
    // Starts from the route, so the live layout can show before anything else sets this
    // value.
    val isLive = remember { mutableStateOf(videoId == null && liveChannelId != null) }
    // Null or blank hides the description card entirely.
    val description = remember { mutableStateOf(null as String?) }
    val views = remember { mutableStateOf(0) }
    // Holds shortDate's result; when null it is simply left out of the meta line.
    val uploaded = remember { mutableStateOf(null as String?) }
    // Newest first: a posted comment is prepended to this list.
    val comments = remember { mutableStateOf(emptyList<Comment>()) }
    val draft = remember { mutableStateOf("") }
    // Guards against a second post while one is in flight; postComment returns early while it is
    // true.
    val posting = remember { mutableStateOf(false) }
    // The like state comes from the card state once it has loaded; until then a like stays
    // local (see toggleLike).
    val liked = remember { mutableStateOf(false) }
    // Turns true only when the card state lookup returns a value; toggleLike skips the server
    // while it is false.
    val likeSynced = remember { mutableStateOf(false) }
    // Cleared at the start of every load, so a reload after a premiere does not keep an earlier
    // error.
    val loadError = remember { mutableStateOf(null as String?) }
    // Set only for a premiere that is still upcoming; the details item then shows the countdown
    // while the title is empty.
    val premiere = remember { mutableStateOf(null as UpcomingEvent?) }
    // Bumped by the countdown panel's callback; being a key of the load effect, each bump reruns
    // the whole load.
    val reloadKey = remember { mutableStateOf(0) }
    // Owner-authored markers: chapters, cards and end screen items.
    val chapters = remember { mutableStateOf(emptyList<Chapter>()) }
    var cards by remember { mutableStateOf(emptyList<VideoCard>()) }
    var endScreen by remember { mutableStateOf(emptyList<EndScreenItem>()) }
    // Rendered only for non-live pages, and only when aiLabel finds a label for it.
    val aiDisclosure = remember { mutableStateOf(null as String?) }
    val related = remember { mutableStateOf(emptyList<Video>()) }
    // Tells the player whether playUrl is an HLS stream; live streams always set it to true.
    var isHls by remember { mutableStateOf(false) }
    // Captions offered for this stream and the one to turn on first.
    var captions by remember { mutableStateOf(emptyList<PlayerCaption>()) }
    // Empty means no caption starts on; the play effect passes null in that case.
    var initialCaption by remember { mutableStateOf("") }
    // Resume: the position to start from, and the position shown after resuming.
    var resumeAt by remember { mutableStateOf(null as Double?) }
    // Set only when playback starts fresh, cleared by Start over; while non-null the resume chip
    // is shown.
    val resumedChip = remember { mutableStateOf(null as Double?) }

    // Ids of my playlists that contain this stream.
    val savedIn = remember { mutableStateOf<Collection<Int>?>(null) }
    // Opens the watch-later sheet; only the Save chip sets it true and the sheet's dismiss sets it
    // false.
    val showSave = remember { mutableStateOf(false) }
    // Age-restriction gate: null while the check runs, true while the gate is up.
    val ageGate = remember { mutableStateOf<Boolean?>(false) }

    // Owner-action state: who owns this stream, who I am, and what report is open.
    val ownerId = remember { mutableStateOf(null as Int?) }
    // Needed by the block menu entries; without a name no block or unblock entry is offered.
    val ownerName = remember { mutableStateOf(null as String?) }
    val myId = remember { mutableStateOf(null as Int?) }
    // A non-null target shows the report sheet; its dismiss callback sets it back to null.
    val reportTarget = remember { mutableStateOf(null as ReportTarget?) }
    // (chId, chName) pending a Block confirm.
    val blockTarget = remember { mutableStateOf(null as Pair<Int?, String>?) }
    // Last posting failure message, cleared when a new post starts.
    val commentError = remember { mutableStateOf(null as String?) }
    // Transient action feedback (saved / removed / report sent / …).
    val notice = remember { mutableStateOf(null as String?) }
    // 0 shows the live chat; any other value shows the details list on a live page.
    var liveTab by remember { mutableStateOf(0) }
    // This stream has a device-local offline copy.
    val offlineCopy = remember { mutableStateOf(false) }

    // Collected as state so the media menu and the filtered comment and related lists recompose
    // whenever the block set changes.
    val blocks = repo.blockSet.collectAsState()

    // The playlist this video plays from, with its auto-advance state.
    val queue = remember(playlistId) { playlistId?.let { PlaylistQueue() } }
    // Treated as on until the first value of the setting arrives.
    val autoplay by repo.autoplay.collectAsState(initial = true)
    // Recomputed on each recomposition from the position reported for playerKey, and handed down
    // to ChaptersSection to mark the chapter now playing.
    val chapterNow = currentChapter(chapters.value, rememberPlaybackPosition(host, playerKey))

    // A view is counted once per opening (not again on coming back to this page), with the page
    // it was opened from as its source.
    var viewCounted by rememberSaveable { mutableStateOf(false) }
    // Keyed on videoId, so a live page counts nothing; the saveable flag survives a return to this
    // back-stack entry, which keeps the count at one per opening.
    LaunchedEffect(videoId) {
        if (videoId != null && !viewCounted) {
            viewCounted = true
            // The source is derived from the route of the page this one was opened from, plus
            // whether a playlist is open.
            val from = nav.previousBackStackEntry?.destination?.route
            repo.analytics.countView(videoId, AnalyticsLogic.sourceForRoute(from, playlistId != null))
        }
    }

    // A failed playlist fetch leaves the queue's detail null rather than failing the page.
    LaunchedEffect(queue) {
        if (queue != null && playlistId != null) queue.detail = runCatching { repo.playlist(playlistId) }.getOrNull()
    }
    // Auto-advance gets the queue, the current video, this page's player key and the autoplay
    // setting read above.
    PlaylistAutoAdvance(nav, host, queue, videoId, playerKey, autoplay)

    // Loads the video or the live channel, and again whenever reloadKey moves on (after a
    // premiere starts).
    LaunchedEffect(videoId, liveChannelId, reloadKey.value) {
        // Every load starts from a clean error, including reloads triggered by reloadKey.
        loadError.value = null
        try {
            if (videoId != null) {
                // A premiere that hasn't started shows its countdown instead of the video.
                val p = repo.videoPremiere(videoId)?.takeIf { it.isUpcoming }
                if (p != null) {
                    premiere.value = p
                    return@LaunchedEffect
                }
                // Any failure from here on goes to the catch block below, which may fall back to a
                // downloaded copy.
                val v = repo.video(videoId)
                title.value = v.title
                description.value = v.description
                views.value = v.views
                uploaded.value = shortDate(v.uploadDate)
                aiDisclosure.value = v.aiDisclosure
                chapters.value = v.chapters
                cards = v.cards
                endScreen = v.endScreen
                channelId.value = v.channelId
                channelName.value = v.channelName.orEmpty()
                ownerId.value = v.ownerId
                // Only a finished download counts as an offline copy; a partial one leaves the
                // flag false.
                offlineCopy.value = platform.downloads.item(videoId)?.isDone == true
                // Captions whose url cannot be made absolute are dropped rather than passed to the
                // player with a bad address.
                captions = v.captions.mapNotNull { c -> repo.absolute(c.url)?.let { PlayerCaption(c.lang, c.label, it) } }
                // The stored language is used only when captions are switched on; otherwise the
                // empty string means none starts on.
                initialCaption = if (repo.captionsOn.first()) repo.captionsLang.first() else ""
                // May come back null, in which case playback starts at zero.
                resumeAt = Resume.startSeconds(v.resumePosition, v.length)
                // Falls back from the video's own thumbnail to the generated thumbnail url, then
                // to the empty string.
                artworkUrl = repo.absolute(v.thumbnail) ?: repo.videoThumbUrl(videoId).orEmpty()
                // The age check runs before the url is set, so playback waits for its answer.
                if (v.ageRestricted) {
                    // Null makes the play effect return until launchAgeGateCheck writes true or
                    // false into the flag.
                    ageGate.value = null
                    launchAgeGateCheck(scope, repo, ageGate)
                }
                // The HLS address wins; without it the plain video url, then the generated media
                // url, then an empty string that keeps the player idle.
                val hls = repo.absolute(v.hlsUrl)
                isHls = hls != null
                playUrl = hls ?: repo.absolute(v.videoUrl) ?: repo.videoMediaUrl(videoId).orEmpty()
            } else if (liveChannelId != null) {
                // For a live page the channel itself is the content, so a failure here also ends
                // in the catch block.
                val c = repo.channel(liveChannelId)
                channelId.value = c.id
                val url = repo.absolute(c.streamUrl)
                // An offline channel sets only the error and leaves the title empty, so the
                // details item shows the error panel with Go back.
                if (url == null) {
                    loadError.value = "This channel isn't live right now."
                    return@LaunchedEffect
                }
                title.value = c.name
                description.value = c.description
                channelName.value = c.name
                // Confirms the live layout, which the route already set up front.
                isLive.value = true
                artworkUrl = repo.liveThumbUrl(liveChannelId).orEmpty()
                isHls = true
                playUrl = url
            }
        } catch (e: Throwable) {
            // The generic message is used when the error carries no usable one; it stays visible
            // in the offline kicker if a download is found below.
            loadError.value = ApiErrors.message(e, "Couldn't load this video.")
            // Without the server, a finished download still plays, unless it is past the 30-day
            // rule: then it waits for the re-check online.
            val copy = videoId?.let { platform.downloads.item(it) }
                ?.takeIf { it.isDone && !DownloadLogic.expired(epochMillis(), it.verifiedAt) }
            // Filling in the title from the copy's metadata hides the error panel, and the kicker
            // then shows the error text in red over the offline copy.
            if (copy != null) {
                offlineCopy.value = true
                title.value = copy.meta.title
                channelName.value = copy.meta.channelName
                channelId.value = copy.meta.channelId
                // Caption entries of a download carry local paths, which go to the player as they
                // are.
                captions = copy.meta.captions.map { PlayerCaption(it.lang, it.label, it.path) }
                isHls = copy.meta.isHls
                playUrl = copy.meta.sourceUrl
            }
            // Returning here skips the channel, like, comment and related lookups, which all need
            // the server.
            return@LaunchedEffect
        }
        // The rest of the page fills in after playback has been asked for.
        channelId.value?.let { cid ->
            runCatching { repo.channel(cid) }.getOrNull()?.let { c ->
                avatarUrl.value = repo.absolute(c.image)
                // Each part of this follow-up lookup is optional; a failed channel fetch just
                // leaves avatar, subscription and owner name at their defaults.
                subscribed.value = c.subscribed
                ownerName.value = c.ownerName
                // The video's own owner id wins; the channel's owner id only fills the gap.
                if (ownerId.value == null) ownerId.value = c.ownerId
            }
        }
        // Compared with the owner id and comment author ids to hide block and report entries for
        // the signed-in user.
        myId.value = repo.myId()
        (videoId?.let { repo.cards.state("video", it) } ?: liveChannelId?.let { repo.cards.state("stream", it) })?.let { s ->
            liked.value = s.liked
            // From now on likes go to the server; earlier taps changed only the local icon.
            likeSynced.value = true
        }
        if (videoId != null) {
            // Comments, related videos and saved-in lists each fail independently; a failure
            // leaves an empty list, or null for savedIn.
            comments.value = runCatching { repo.comments(videoId) }.getOrDefault(emptyList())
            related.value = runCatching { repo.related(videoId) }.getOrDefault(emptyList())
            savedIn.value = runCatching { repo.videoWatchLists(videoId) }.getOrNull()
        }
    }

    // Plays once the url is known and no age gate is up or pending.
    LaunchedEffect(playUrl, ageGate.value) {
        // The effect reruns whenever the url or the gate changes, so it plays only after both a
        // url is known and the gate has settled on false.
        if (playUrl.isEmpty() || ageGate.value != false) return@LaunchedEffect
        // Reopening what already plays (from the mini player) keeps its position, so there is
        // no resume to show then.
        val fresh = host.nowPlaying?.key != playerKey
        // Each call replaces what the host plays with this page's item under playerKey.
        host.play(
            NowPlaying(
                key = playerKey,
                route = when {
                    // The stored route lets the mini player reopen exactly this page, playlist
                    // context included.
                    playlistId != null && videoId != null -> Dest.watchPlaylist(playlistId, videoId)
                    // A plain video route is used when no playlist is open.
                    videoId != null -> Dest.watchVideo(videoId)
                    else -> Dest.watchLive(liveChannelId ?: 0)
                },
                url = playUrl,
                isHls = isHls,
                isLive = isLive.value,
                title = title.value,
                channelName = channelName.value,
                artworkUrl = artworkUrl.takeIf { it.isNotEmpty() },
                captions = captions,
                initialCaption = initialCaption.takeIf { it.isNotEmpty() },
                startMs = if (fresh) ((resumeAt ?: 0.0) * 1000).toLong() else 0L,
            ),
        )
        // Worked example: resumeAt 83.5 on a fresh start passes startMs 83500 and shows the chip
        // at 83.5; reopening from the mini player passes 0 and shows no chip.
        if (fresh) resumedChip.value = resumeAt
        // Cards are tagged with playerKey so the host can tell which item they belong to; a tap is
        // routed through openPlayerCard.
        host.cards = cards
        host.cardsKey = playerKey
        host.onCard = { card -> openPlayerCard(nav, uriHandler, card) }
        // End-screen items are registered under playerKey; a subscribe tile uses the item's
        // channel id, or its target id when that is missing.
        EndScreenSlot.set(
            playerKey,
            endScreen,
            onTap = { item -> openEndScreenItem(nav, item) },
            onSubscribe = { item, on ->
                val cid = item.channelId ?: item.targetId
                if (cid != null) scope.launch {
                    // Only a successful change marks the tile, and it also updates the channel row
                    // when the tile's channel is this page's channel.
                    runCatching { repo.cards.setSubscribed(cid, on) }.onSuccess {
                        EndScreenSlot.markSubscribed(cid, on)
                        if (cid == channelId.value) subscribed.value = on
                    }
                }
            },
        )
    }

    // The outer Box lets the age-gate overlay draw over both the player and the list.
    Box(Modifier.fillMaxSize().background(Ink)) {
        Column(Modifier.fillMaxSize()) {
            // An empty key is passed as null, for instance while a live route has no channel id.
            WatchPlayerSlot(host, owner, playerKey.takeIf { it.isNotEmpty() })
            // The live layout depends on the route alone, so it appears before any load has
            // finished.
            if (videoId == null && liveChannelId != null) {
                // The live page: its chat, or the stream's details.
                LiveTabs(liveTab) { liveTab = it }
                if (liveTab == 0) {
                    // Blocking from chat opens the block dialog with a null user id and only the
                    // author name.
                    LiveChatPanel(
                        repo, liveChannelId, terms,
                        onReport = { reportTarget.value = it },
                        onBlock = { name -> blockTarget.value = null to name },
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    // Both branches build the same list; the LazyListScope is handed over as this
                    // so the shared builder can add items to it.
                    LazyColumn(Modifier.weight(1f)) {
                        watchScreenListContent(queue, videoId, repo, nav, chapterNow, playerKey, host, premiere, title, loadError, reloadKey, isLive, offlineCopy, views, uploaded, aiDisclosure, channelId, scope, avatarUrl, channelName, subscribed, liveChannelId, platform, savedIn, showSave, liked, likeSynced, notice, reportTarget, ownerName, ownerId, myId, blocks, blockTarget, resumedChip, description, chapters, terms, draft, posting, commentError, comments, related, this)
                    }
                }
            } else {
                // Video and playlist pages always show the details list, with no tabs.
                LazyColumn(Modifier.weight(1f)) {
                    watchScreenListContent(queue, videoId, repo, nav, chapterNow, playerKey, host, premiere, title, loadError, reloadKey, isLive, offlineCopy, views, uploaded, aiDisclosure, channelId, scope, avatarUrl, channelName, subscribed, liveChannelId, platform, savedIn, showSave, liked, likeSynced, notice, reportTarget, ownerName, ownerId, myId, blocks, blockTarget, resumedChip, description, chapters, terms, draft, posting, commentError, comments, related, this)
                }
            }
        }
        // Confirming stores the over-18 choice, which lets playback start; declining leaves.
        AgeGateOverlay(
            ageGate.value == true,
            {
                // The over-18 choice is stored before the flag drops to false, and that false is
                // what lets the play effect start playback.
                scope.launch {
                    repo.setOver18(true)
                    ageGate.value = false
                }
            },
            { nav.popBackStack() },
        )
    }

    // The sheet reports changes back through onChanged, so the Save chip switches to Saved without
    // a reload.
    if (showSave.value && videoId != null) {
        WatchLaterSheet(repo, videoId, onDismiss = { showSave.value = false }, onChanged = { savedIn.value = it })
    }
    // Dismissing the sheet clears the target, which removes the sheet on the next recomposition.
    reportTarget.value?.let { ReportSheet(repo, it) { reportTarget.value = null } }
    // The pair holds a possibly null user id and a name; both chat and comment entries open this
    // dialog.
    blockTarget.value?.let { (uid, name) ->
        BlockDialog(repo, uid, name, { blockTarget.value = null }) {
            // On completion the dialog closes and its result message is shown as the page notice.
            blockTarget.value = null
            notice.value = it
        }
    }
}

// Seeks the player only while it is playing this screen's item, then resumes playback.
private fun seekTo(playerKey: String?, host: PlayerHost, seconds: Double) {
    // The key check stops a timestamp tap from seeking some other item the host has moved on to;
    // for example 12.5 seconds becomes a seek to 12500 ms.
    if (playerKey != null && host.nowPlaying?.key == playerKey) {
        host.engine.seekTo((seconds * 1000).toLong())
        host.engine.changePlaying(true)
    }
}

// Opens what a player card points to: a video, a channel or a playlist in the app, a link in the
// browser.
private fun openPlayerCard(nav: NavHostController, uriHandler: UriHandler, card: VideoCard) {
    // Cards of kind video, channel or playlist without a target id do nothing; any other kind
    // opens its url, and a failure to open it is swallowed.
    when (card.kind) {
        "video" -> card.targetId?.let { nav.navigate(Dest.watchVideo(it)) }
        "channel" -> card.targetId?.let { nav.navigate(Dest.channel(it)) }
        "playlist" -> card.targetId?.let { nav.navigate(Dest.playlist(it)) }
        else -> card.url?.let { runCatching { uriHandler.openUri(it) } }
    }
}

// Opens what an end-screen tile points to.
private fun openEndScreenItem(nav: NavHostController, item: EndScreenItem) {
    // Any kind other than subscribe or playlist is treated as a video tile.
    when (item.kind) {
        "subscribe" -> (item.channelId ?: item.targetId)?.let { nav.navigate(Dest.channel(it)) }
        "playlist" -> item.targetId?.let { nav.navigate(Dest.playlist(it)) }
        else -> item.targetId?.let { nav.navigate(Dest.watchVideo(it)) }
    }
}

/**
 * On failure nothing changes and no notice appears; on success the notice reports the unblock.
 */
private suspend fun unblockOwner(repo: SleeplessRepository, name: String, ownerId: MutableState<Int?>, notice: MutableState<String?>) {
    runCatching { repo.unblock(ownerId.value, name) }.onSuccess { notice.value = "Unblocked $name" }
}

// One-line state accessors used by the helpers below.
private fun readTitle(title: MutableState<String>): String = title.value
/**
 * The accessors below only read or write the given state holders, which lets the non-composable
 * helpers share the screen's state.
 */
fun readChannelId(channelId: MutableState<Int?>): Int? = channelId.value
private fun readSubscribed(subscribed: MutableState<Boolean>): Boolean = subscribed.value
fun writeSubscribed(subscribed: MutableState<Boolean>, value: Boolean) { subscribed.value = value }
private fun readComments(comments: MutableState<List<Comment>>): List<Comment> = comments.value
private fun writeComments(comments: MutableState<List<Comment>>, value: List<Comment>) { comments.value = value }
private fun readDraft(draft: MutableState<String>): String = draft.value
private fun writeDraft(draft: MutableState<String>, value: String) { draft.value = value }
private fun readPosting(posting: MutableState<Boolean>): Boolean = posting.value
private fun writePosting(posting: MutableState<Boolean>, value: Boolean) { posting.value = value }
private fun readLiked(liked: MutableState<Boolean>): Boolean = liked.value
private fun writeLiked(liked: MutableState<Boolean>, value: Boolean) { liked.value = value }
private fun readLikeSynced(likeSynced: MutableState<Boolean>): Boolean = likeSynced.value
private fun writeCommentError(commentError: MutableState<String?>, value: String?) { commentError.value = value }
fun writeNotice(notice: MutableState<String?>, value: String?) { notice.value = value }

// Private helpers of the watch screen that toggle the channel subscription, share a video
// link, like a video or stream, and post a comment, running their network work in the
// given scope.
private fun toggleSub(scope: kotlinx.coroutines.CoroutineScope, channelId: MutableState<Int?>, subscribed: MutableState<Boolean>, repo: SleeplessRepository) {
    // Without a known channel there is nothing to subscribe to, and the button press is ignored.
    val cid = readChannelId(channelId) ?: return
    val next = !readSubscribed(subscribed)
    // The new state shows at once; the request runs afterwards in the screen's scope.
    writeSubscribed(subscribed, next)
    scope.launch {
        // A failed request restores the previous state, so the button matches the server again.
        runCatching { repo.setSubscribed(cid, next) }.onFailure { writeSubscribed(subscribed, !next) }
    }
}

/**
 * Runs in a coroutine because making the address absolute may suspend.
 */
private fun share(scope: kotlinx.coroutines.CoroutineScope, videoId: Int?, repo: SleeplessRepository, platform: PlatformServices, title: MutableState<String>) {
    scope.launch {
        // Only videos have a play path; for a live stream the path is null and so is the url
        // passed on.
        val path = videoId?.let { "/play/$it" }
        val url = runCatching { repo.absolute(path) }.getOrNull()
        // The share text combines the current title with the url, and any share failure is
        // swallowed.
        runCatching { platform.share(CardMenuLogic.shareText(readTitle(title), url)) }
    }
}

private fun toggleLike(
    videoId: Int?,
    liveChannelId: Int?,
    scope: kotlinx.coroutines.CoroutineScope,
    liked: MutableState<Boolean>,
    likeSynced: MutableState<Boolean>,
    repo: SleeplessRepository,
    notice: MutableState<String?>,
) {
    // The icon flips before any other check, including the id check on the next lines.
    val next = !readLiked(liked)
    writeLiked(liked, next)
    val kind = if (videoId != null) "video" else "stream"
    // The kind sent to the server is video when a video id exists, otherwise stream with the
    // channel id.
    val id = videoId ?: liveChannelId ?: return
    // Until the initial like state is synced, keep the optimistic icon and
    // don't touch the server.
    if (!readLikeSynced(likeSynced)) return
    scope.launch {
        // The server's answer replaces the optimistic value; for example a tap to like that the
        // server reports as not liked ends showing Like.
        runCatching { repo.cards.setLiked(kind, id, next) }
            .onSuccess { result -> writeLiked(liked, result.liked) }
            .onFailure { setLikeError -> // roll back the optimistic change
                writeLiked(liked, !next)
                // The rollback puts back the value from before the tap, and the failure message
                // goes to the page notice rather than the comment error.
                writeNotice(notice, ApiErrors.message(setLikeError, "Couldn't update the like."))
            }
    }
}

private fun postComment(
    scope: kotlinx.coroutines.CoroutineScope,
    draft: MutableState<String>,
    posting: MutableState<Boolean>,
    commentError: MutableState<String?>,
    repo: SleeplessRepository,
    comments: MutableState<List<Comment>>,
    terms: TermsGate,
    id: Int,
) {
    // Surrounding whitespace is dropped, so a draft of only spaces posts nothing.
    val text = readDraft(draft).trim()
    if (text.isEmpty() || readPosting(posting)) return
    // Posting is marked and the old error cleared before the coroutine starts, which also disables
    // the send button right away.
    writePosting(posting, true); writeCommentError(commentError, null)
    scope.launch {
        runCatching { repo.addComment(id, text) }
            .onSuccess { writeComments(comments, listOf(it) + readComments(comments)); writeDraft(draft, "") }
            .onFailure { error ->
                if (ApiErrors.code(error) == "terms_required") terms.requireAgain { postComment(scope, draft, posting, commentError, repo, comments, terms, id) }
                else writeCommentError(commentError, ApiErrors.message(error, "Couldn't post your comment."))
            }
        // Runs after either outcome, so the send button is re-enabled whether the post worked or
        // not.
        writePosting(posting, false)
    }
}

// Menu for the video or stream being watched: report it, and block or unblock its owner
// unless the owner is the signed-in user.
private fun watchScreenMediaActions(
    videoId: Int?,
    liveChannelId: Int?,
    reportTarget: MutableState<ReportTarget?>,
    ownerName: MutableState<String?>,
    ownerId: MutableState<Int?>,
    myId: MutableState<Int?>,
    blocks: State<BlockSet>,
    scope: CoroutineScope,
    repo: SleeplessRepository,
    notice: MutableState<String?>,
    blockTarget: MutableState<Pair<Int?, String>?>
): List<MenuAction> = buildList {
    // A video page offers Report video; a live page offers Report stream; a page with neither gets
    // no report entry.
    if (videoId != null) add(MenuAction("Report video", Icons.Filled.Flag) { reportTarget.value = ReportTarget("video", videoId.toString(), "video") })
    else if (liveChannelId != null) add(MenuAction("Report stream", Icons.Filled.Flag) { reportTarget.value = ReportTarget("stream", liveChannelId.toString(), "stream") })
    // Without an owner name only the report entry is returned.
    val name = ownerName.value ?: return@buildList
    // The signed-in user's own content gets no block or unblock entry.
    if ((ownerId.value != null && ownerId.value == myId.value)) return@buildList
    // The block set decides between the two entries, matching by owner id or name.
    if (blocks.value.hides(ownerId.value, name)) {
        add(MenuAction("Unblock $name", Icons.Filled.Block) { launchUnblockOwner(scope, repo, name, ownerId, notice) })
    } else {
        add(MenuAction("Block $name", Icons.Filled.Block) { askBlockOwner(name, ownerId, blockTarget) })
    }
}

private fun launchUnblockOwner(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    name: String,
    ownerId: MutableState<Int?>,
    notice: MutableState<String?>
) {
    // The unblock runs in the screen's scope so the menu callback can return at once.
    scope.launch {
        unblockOwner(repo, name, ownerId, notice)
    }
}

// Opens the block confirmation for the owner.
private fun askBlockOwner(
    name: String,
    ownerId: MutableState<Int?>,
    blockTarget: MutableState<Pair<Int?, String>?>
) {
    // A non-null target makes WatchScreen show the block dialog for this owner.
    blockTarget.value = ownerId.value to name
}

fun watchScreenCommentActions(
    reportTarget: MutableState<ReportTarget?>,
    myId: MutableState<Int?>,
    blockTarget: MutableState<Pair<Int?, String>?>,
    c: Comment
): List<MenuAction> = buildList {
    // Every comment can be reported, including the signed-in user's own.
    add(MenuAction("Report comment", Icons.Filled.Flag) { reportTarget.value = ReportTarget("comment", c.id.toString(), "comment") })
    val cu = c.userId
    // The author report entry needs a known author id that is not the signed-in user's.
    if (cu != null && cu != myId.value) {
        add(MenuAction("Report ${c.userName}", Icons.Filled.Flag) { reportTarget.value = ReportTarget("user", c.userId.toString(), "user") })
    }
    // No block entry for the signed-in user's own comments.
    // A comment with no user id still gets a block entry, carrying a null id and the author name.
    if (cu != null && cu == myId.value) return@buildList
    // The block entry carries the author's id, possibly null, and name into the confirm dialog.
    add(MenuAction("Block ${c.userName}", Icons.Filled.Block) { blockTarget.value = c.userId to c.userName })
}

private fun watchScreenListContent(
    queue: PlaylistQueue?,
    videoId: Int?,
    repo: SleeplessRepository,
    nav: NavHostController,
    chapterNow: Int,
    playerKey: String,
    host: PlayerHost,
    premiere: MutableState<UpcomingEvent?>,
    title: MutableState<String>,
    loadError: MutableState<String?>,
    reloadKey: MutableState<Int>,
    isLive: MutableState<Boolean>,
    offlineCopy: MutableState<Boolean>,
    views: MutableState<Int>,
    uploaded: MutableState<String?>,
    aiDisclosure: MutableState<String?>,
    channelId: MutableState<Int?>,
    scope: CoroutineScope,
    avatarUrl: MutableState<String?>,
    channelName: MutableState<String>,
    subscribed: MutableState<Boolean>,
    liveChannelId: Int?,
    platform: PlatformServices,
    savedIn: MutableState<Collection<Int>?>,
    showSave: MutableState<Boolean>,
    liked: MutableState<Boolean>,
    likeSynced: MutableState<Boolean>,
    notice: MutableState<String?>,
    reportTarget: MutableState<ReportTarget?>,
    ownerName: MutableState<String?>,
    ownerId: MutableState<Int?>,
    myId: MutableState<Int?>,
    blocks: State<BlockSet>,
    blockTarget: MutableState<Pair<Int?, String>?>,
    resumedChip: MutableState<Double?>,
    description: MutableState<String?>,
    chapters: MutableState<List<Chapter>>,
    terms: TermsGate,
    draft: MutableState<String>,
    posting: MutableState<Boolean>,
    commentError: MutableState<String?>,
    comments: MutableState<List<Comment>>,
    related: MutableState<List<Video>>,
    lazyColumn: LazyListScope
) {
    // The items are added in this order: details, playlist queue, comments section, related
    // videos.
    with(lazyColumn) {
        item {
            // The details item is always first and is present on every page kind.
            WatchDetailsItem(repo, nav, chapterNow, playerKey, host, premiere, title, loadError, reloadKey, isLive, offlineCopy, views, uploaded, aiDisclosure, channelId, scope, avatarUrl, channelName, subscribed, videoId, liveChannelId, platform, savedIn, showSave, liked, likeSynced, notice, reportTarget, ownerName, ownerId, myId, blocks, blockTarget, resumedChip, description, chapters)
        }
        // The queue section appears only for a video played from a playlist.
        if (queue != null && videoId != null) {
            item { PlaylistQueueItem(repo, nav, queue, videoId) }
        }
        if (videoId != null) {
            // The comments section, composer included, exists only for videos; live pages have
            // chat instead.
            item(content = WatchScreenLambdas.commentsHeader)
            item { CommentComposer(terms = terms, scope = scope, repo = repo, videoId = videoId, draft = draft, posting = posting, commentError = commentError, comments = comments) }
            // Comments hidden by the block set are removed first; when none remain the empty
            // message is shown.
            val visible = blocks.value.comments(comments.value)
            if (visible.isEmpty()) item(content = WatchScreenLambdas.noCommentsMessage)
            // Lazy list keys must be unique, so the comment id serves as the key.
            items(visible, key = { it.id }) { c ->
                CommentRow(repo, c, watchScreenCommentActions(reportTarget, myId, blockTarget, c))
            }
            // The divider closes the comments section before the related videos.
            item(content = WatchScreenLambdas.commentsDivider)
        }
        // Related videos go through the same block set as the comments.
        val relatedVisible = blocks.value.videos(related.value)
        // Related videos are listed only for videos and only when something survives the block
        // filter.
        if (videoId != null && relatedVisible.isNotEmpty()) {
            item(content = WatchScreenLambdas.relatedVideosHeader)
            // The rel- prefix keeps these keys apart from the comment keys, which are bare ids in
            // the same list.
            items(relatedVisible, key = { "rel-${it.id}" }) { v ->
                VideoRow(v, repo, { route -> nav.navigate(route) })
            }
        }
    }
}

/**
 * The watch page's details item: premiere panel or load error, title and meta line,
 * channel row with subscribe, action chips, resume chip, notice, description and chapters.
 */
@Composable
private fun LazyItemScope.WatchDetailsItem(
    repo: SleeplessRepository,
    nav: NavHostController,
    chapterNow: Int,
    playerKey: String,
    host: PlayerHost,
    premiere: MutableState<UpcomingEvent?>,
    title: MutableState<String>,
    loadError: MutableState<String?>,
    reloadKey: MutableState<Int>,
    isLive: MutableState<Boolean>,
    offlineCopy: MutableState<Boolean>,
    views: MutableState<Int>,
    uploaded: MutableState<String?>,
    aiDisclosure: MutableState<String?>,
    channelId: MutableState<Int?>,
    scope: CoroutineScope,
    avatarUrl: MutableState<String?>,
    channelName: MutableState<String>,
    subscribed: MutableState<Boolean>,
    videoId: Int?,
    liveChannelId: Int?,
    platform: PlatformServices,
    savedIn: MutableState<Collection<Int>?>,
    showSave: MutableState<Boolean>,
    liked: MutableState<Boolean>,
    likeSynced: MutableState<Boolean>,
    notice: MutableState<String?>,
    reportTarget: MutableState<ReportTarget?>,
    ownerName: MutableState<String?>,
    ownerId: MutableState<Int?>,
    myId: MutableState<Int?>,
    blocks: State<BlockSet>,
    blockTarget: MutableState<Pair<Int?, String>?>,
    resumedChip: MutableState<Double?>,
    description: MutableState<String?>,
    chapters: MutableState<List<Chapter>>,
) {
    // The premiere panel and the error panel appear only while the title is empty; once content
    // loads neither shows.
    val p = premiere.value
    if (p != null && title.value.isEmpty()) {
        // Leaving the countdown drops the premiere and forces a fresh load.
        PremiereCountdownPanel(repo, nav, p, remember {
            {
                premiere.value = null
                loadError.value = null
                // Bumping the key reruns WatchScreen's load effect; clearing the premiere first
                // lets the load show the video.
                reloadKey.value = reloadKey.value + 1
            }
        })
    } else if (loadError.value != null && title.value.isEmpty()) {
        // Go back pops this page off the back stack.
        StateMessage(
            "Couldn't load this",
            loadError.value,
            actionLabel = "Go back",
            onAction = remember(nav) { { nav.popBackStack() } },
        )
    }

    Column(Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 10.dp)) {
        // The live badge comes from the isLive flag, so the route alone is enough to show it.
        if (isLive.value) {
            LiveBadge()
            Spacer(Modifier.height(10.dp))
        }
        Text(
            title.value,
            color = TextHi,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 20.sp, lineHeight = 26.sp),
        )
        // With an offline copy the kicker shows the load error in red when one exists, else the
        // offline note in green.
        if (offlineCopy.value) {
            Spacer(Modifier.height(6.dp))
            Kicker(
                loadError.value ?: "Offline \u00b7 playing your download",
                color = if (loadError.value != null) RedBright else Positive,
            )
        } else if (!isLive.value && title.value.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            // Meta line of the form views count then upload date, joined by a middle dot; a null
            // date leaves only the views.
            Kicker(
                listOfNotNull("${compactCount(views.value)} views", uploaded.value).joinToString(" \u00b7 "),
                color = TextMut,
            )
        }
        // The disclosure label shows only for non-live pages and only when aiLabel maps the value
        // to a label.
        if (!isLive.value && aiLabel(aiDisclosure.value) != null) {
            Spacer(Modifier.height(10.dp))
            AiDisclosureLabel(aiDisclosure.value)
        }
    }

    // The row is clickable only with a known channel id, and a tap opens that channel's page.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(
                enabled = channelId.value != null,
                onClick = remember(nav) { { channelId.value?.let { nav.navigate(Dest.channel(it)) } } },
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(avatarUrl.value, channelName.value, 44.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            channelName.value,
            modifier = Modifier.weight(1f),
            color = TextHi,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.width(8.dp))
        // The subscribed state only picks the button style; both buttons call the same toggle.
        if (subscribed.value) {
            SecondaryButton("Subscribed", remember(scope, repo) { { toggleSub(scope, channelId, subscribed, repo) } })
        } else {
            PrimaryButton("Subscribe", remember(scope, repo) { { toggleSub(scope, channelId, subscribed, repo) } })
        }
    }

    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (videoId != null) {
            // Saved means the video is in at least one list; null, from an unknown or failed
            // lookup, counts as not saved.
            val saved = !savedIn.value.isNullOrEmpty()
            ActionChip(
                if (saved) Icons.AutoMirrored.Filled.PlaylistAddCheck else Icons.AutoMirrored.Filled.PlaylistAdd,
                if (saved) "Saved" else "Save",
                saved,
                remember { { showSave.value = true } },
            )
        }
        // The download chip waits for a title, so it is absent while loading or after a failed
        // load without a copy.
        if (videoId != null && title.value.isNotEmpty()) {
            DownloadChip(videoId, remember(nav) { { nav.navigate("downloads") { launchSingleTop = true } } })
        }
        // The remember keys leave out the state holders because the same holder objects live for
        // the whole screen.
        ActionChip(
            Icons.Filled.ThumbUp,
            if (liked.value) "Liked" else "Like",
            liked.value,
            remember(videoId, liveChannelId, scope, repo) {
                { toggleLike(videoId, liveChannelId, scope, liked, likeSynced, repo, notice) }
            },
        )
        // Share stays available on live pages, where the shared link has no play path.
        ActionChip(
            Icons.Filled.Share,
            "Share",
            onClick = remember(scope, videoId, repo, platform) { { share(scope, videoId, repo, platform, title) } },
        )
        // The entries are rebuilt on each recomposition, so they follow changes to owner, id and
        // block set.
        OverflowMenu(
            watchScreenMediaActions(
                videoId, liveChannelId, reportTarget, ownerName, ownerId, myId, blocks,
                scope, repo, notice, blockTarget,
            ),
            contentDescription = "Report or block",
        )
    }

    // "Start over" clears the chip and restarts this video from the beginning.
    resumedChip.value?.let { at ->
        ResumeChip(at, remember(playerKey, host) {
            { resetResumeState(playerKey, host, resumedChip) }
        })
    }

    // The notice stays until something sets it to another value or null.
    notice.value?.let {
        Text(
            it,
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = Positive,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // Blank descriptions are skipped, so no empty card appears.
    description.value?.takeIf { it.isNotBlank() }?.let {
        // Live streams have nothing to seek to, so their description gets no timestamp links.
        ExpandableDescription(
            it,
            if (isLive.value) null else remember(playerKey, host) { { s: Double -> seekTo(playerKey, host, s) } },
        )
    }

    // Chapter taps seek the same way as description timestamps, through the key check in seekTo.
    ChaptersSection(
        chapters.value,
        chapterNow,
        remember(playerKey, host) { { s: Double -> seekTo(playerKey, host, s) } },
    )
    HorizontalDivider(Modifier.padding(top = 10.dp), color = Line)
}

private fun resetResumeState(
    playerKey: String?,
    host: PlayerHost,
    resumedChip: MutableState<Double?>,
) {
    resumedChip.value = null
    // Restart from 0 on the shared engine, but only if this video is the
    // one currently playing.
    if (playerKey != null && host.nowPlaying?.key == playerKey) {
        host.engine.seekTo(0L)
    }
}

@Composable
private fun PlaylistQueueItem(
    repo: SleeplessRepository,
    nav: NavHostController,
    queue: PlaylistQueue?,
    videoId: Int?,
) {
    // Thin wrapper that passes the queue and current video on to the queue section.
    PlaylistQueueSection(repo, nav, queue, videoId)
}

// Comment input row with its send button, followed by the last posting error, if any.
@Composable
private fun CommentComposer(
    repo: SleeplessRepository,
    terms: TermsGate,
    scope: CoroutineScope,
    videoId: Int?,
    draft: MutableState<String>,
    posting: MutableState<Boolean>,
    commentError: MutableState<String?>,
    comments: MutableState<List<Comment>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every keystroke writes straight into the shared draft state that postComment reads.
        OutlinedTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier = Modifier.weight(1f),
            // No label; the placeholder alone describes the field.
            placeholder = WatchScreenLambdas.commentPlaceholder,
            singleLine = true,
            // same radius as the send button beside it
            shape = RoundedCornerShape(buttonRadius),
            colors = brandFieldColors(),
        )

        Spacer(Modifier.width(8.dp))

        // The send button is disabled for a blank draft or while a post is in flight; a tap goes
        // through the terms gate first.
        FilledIconButton(
            onClick = remember(terms, scope, repo, videoId) { { requireTermsThenPost(terms, videoId, scope, draft, posting, commentError, repo, comments) } },
            modifier = Modifier.size(52.dp),
            enabled = draft.value.isNotBlank() && !posting.value,
            shape = RoundedCornerShape(buttonRadius),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = sleeplessRed,
                contentColor = Color.White,
                disabledContainerColor = surface3,
                disabledContentColor = textMut,
            ),
            content = WatchScreenLambdas.postCommentIcon,
        )
    }
    // The error stays under the field until the next post attempt clears it.
    commentError.value?.let {
        Text(it, color = redBright, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
    }
}

private fun requireTermsThenPost(
    terms: TermsGate,
    videoId: Int?,
    scope: kotlinx.coroutines.CoroutineScope,
    draft: MutableState<String>,
    posting: MutableState<Boolean>,
    commentError: MutableState<String?>,
    repo: SleeplessRepository,
    comments: MutableState<List<Comment>>,
) {
    // Posting is wrapped in the terms gate, which is given the post as the action to run.
    terms.require {
        postComment(scope, draft, posting, commentError, repo, comments, terms, videoId!!)
    }
}

private fun launchAgeGateCheck(
    scope: kotlinx.coroutines.CoroutineScope,
    repo: SleeplessRepository,
    ageGate: MutableState<Boolean?>,
) {
    // A failed check sets the flag to false, so it lets the viewer through rather than showing
    // the age gate. The flag stays null until this coroutine finishes.
    scope.launch {
        // True raises the gate for a viewer not confirmed over 18; a thrown error yields false.
        ageGate.value = runCatching { !repo.isOver18() }.getOrDefault(false)
    }
}

@Composable
private fun ActionChip(
    icon: ImageVector,
    label: String,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    // Active chips use the red border and tinted background; inactive ones use the neutral surface
    // and strong line.
    val shape = RoundedCornerShape(buttonRadius)
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (active) Color(0x33C4141F) else surface1)
            .border(1.dp, if (active) sleeplessRed else lineStrong, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the label text next to it carries the meaning.
        Icon(icon, null, Modifier.size(20.dp), tint = if (active) redBright else textSec)
        Spacer(Modifier.width(8.dp))
        Text(
            label.uppercase(),
            color = if (active) redBright else textHi,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = brandFont,
            letterSpacing = 0.1.em,
        )
    }
}

// Collapses to three lines, tap to expand. Timestamps become
// tappable links when a seek handler is available.
@Composable
private fun ExpandableDescription(text: String, onSeek: ((Double) -> Unit)? = null) {
    // Starts collapsed each time the description enters the composition.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .brandCard()
            .clickable { expanded = !expanded }
            .padding(14.dp)
            .animateContentSize(),
    ) {
        // Keyed on whether a seek handler exists rather than on the handler itself, so a new
        // lambda instance does not rebuild the text.
        val annotated = remember(text, onSeek != null) { timestampedText(text, onSeek) }
        // Collapsed shows three lines; expanded lifts the limit entirely.
        Text(annotated, color = textSec, maxLines = if (expanded) Int.MAX_VALUE else 3, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Kicker(if (expanded) "Show less" else "Show more", color = redBright)
    }
}

// One comment: the author's avatar and name, the posting date, the comment text
// and an overflow menu. The avatar URL is resolved once per comment id; a failed
// lookup leaves it empty.
@Composable
private fun CommentRow(repo: SleeplessRepository, c: Comment, actions: List<MenuAction> = emptyList()) {
    // Keyed on the comment id, so a row reused for another comment starts again with no avatar.
    var avatar by remember(c.id) { mutableStateOf<String?>(null) }
    // Resolving the avatar address runs in an effect because it may suspend; a failure leaves the
    // placeholder avatar.
    LaunchedEffect(c.id) { avatar = runCatching { repo.absolute(c.userAvatar) }.getOrNull() }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Avatar(avatar, c.userName, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.userName, style = MaterialTheme.typography.titleSmall, color = TextHi)
                // The date and its spacer appear only when shortDate can format the timestamp.
                shortDate(c.timestamp)?.let { Spacer(Modifier.width(8.dp)); Kicker(it, color = TextMut) }
            }
            Spacer(Modifier.height(2.dp))
            Text(c.comment, style = MaterialTheme.typography.bodyMedium, color = TextSec)
        }
        // The menu entries come from watchScreenCommentActions, built per comment by the list.
        OverflowMenu(actions, tint = TextMut, contentDescription = "Comment options")
    }
}

// Chip telling where playback resumed, with a button to start from the beginning.
@Composable
private fun ResumeChip(at: Double, onStartOver: () -> Unit) {
    // Same corner radius as the buttons, with a strong border over the raised surface.
    val shape = RoundedCornerShape(ButtonRadius)
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
        .clip(shape)
        .background(Surface2)
        .border(1.dp, LineStrong, shape)
        .padding(start = 14.dp, end = 4.dp)) {
        // The position in seconds is shown as a clock label by clockLabel.
        Text("Resumed from ${clockLabel(at)}", color = TextSec, style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onStartOver, content = WatchScreenLambdas.startOverLabel)
    }
}
