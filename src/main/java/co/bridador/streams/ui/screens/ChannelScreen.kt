/*
 * Renders one channel's page. It loads the channel, its videos and its playlists once per id, then
 * draws a header (banner, subscribe control, live button, links) above a tabbed list. All state
 * lives in remembered Compose variables: the load effect fills them, and the subscribe, block,
 * unblock and report actions change them in place, so the page recomposes without a full reload.
 * Whether the owner is hidden comes from two sources, the channel's own ownerBlocked flag and the
 * repository's collected blockSet, and either one is enough. The age gate, report sheet, block
 * dialog and community overlays are drawn after the list, so they sit on top of it.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.Playlist
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.Positive
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.SleeplessRedDeep
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.bottomHairline
import co.bridador.streams.ui.theme.brandCard
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The id selects the channel, and every repository call on this screen uses it rather than a field
 * of the loaded channel.
 */
@Composable
fun ChannelScreen(repo: SleeplessRepository, nav: NavHostController, id: Int) {
    // A null channel means nothing has loaded yet. Together with error, it picks which of the
    // three branches below is drawn.
    val channelState = remember { mutableStateOf<Channel?>(null) }
    var channel by channelState
    val videosState = remember { mutableStateOf<List<Video>>(emptyList()) }
    var videos by videosState
    var playlists by remember { mutableStateOf<List<Playlist>>(emptyList()) }
    // Holds the selected tab as a plain string. It may name a tab that is no longer offered; the
    // list section then falls back to "videos".
    var tab by remember { mutableStateOf("videos") }
    var imageUrl by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Only the load effect raises this flag, and only the age-gate confirm action clears it.
    var ageGate by remember { mutableStateOf(false) }
    // Used only to hide block actions on the viewer's own channel, and it stays null until the
    // load effect finishes.
    var myId by remember { mutableStateOf<Int?>(null) }

    var reportTarget by remember { mutableStateOf<ReportTarget?>(null) }
    // Pairs the owner's possibly null user id with their display name. A non-null value opens the
    // BlockDialog.
    var blockTarget by remember { mutableStateOf<Pair<Int?, String>?>(null) }
    // Success text after a block or unblock, shown in the header in the Positive colour.
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    // Collected as state, so any change to the repository's block set recomposes the page and
    // recomputes ownerHidden.
    val blocks by repo.blockSet.collectAsState()
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val community = rememberChannelPosts(repo, id)
    val postMenus = rememberPostMenus(repo)

    // Restarts whenever id changes. Only a failure before this point leaves channel null and shows
    // the error screen. Video and playlist failures fall back to empty lists, so the page still
    // renders.
    LaunchedEffect(id) {
        try {
            val c = repo.channel(id)
            channel = c
            error = null
            // An age-restricted channel is still loaded and drawn; the overlay simply covers it
            // until the viewer confirms.
            if (c.ageRestricted && !repo.isOver18()) ageGate = true
            imageUrl = repo.absolute(c.image)
            videos = runCatching { repo.channelVideos(id) }.getOrDefault(emptyList())
            playlists = runCatching { repo.channelPlaylists(id) }.getOrDefault(emptyList())
            // Fetched last. If this call throws, error is set, but channel is already non-null, so
            // the full error screen stays hidden.
            myId = repo.myId()
        } catch (e: Throwable) {
            error = ApiErrors.message(e, "Couldn't load this channel.")
        }
    }

    // Failures from openUri are swallowed, so a link the device cannot open just does nothing.
    fun openLink(url: String) {
        runCatching { uriHandler.openUri(url) }
    }

    // busy blocks repeat taps while a request is in flight. On success the count is adjusted
    // locally: 10 subscribers plus an unsubscribe gives 9, and 0 with an unsubscribe stays 0
    // through coerceAtLeast. On failure the channel is left unchanged, and busy is reset either
    // way.
    fun toggleSubscribe(c: Channel) {
        if (busy) return
        busy = true
        val want = !c.subscribed
        scope.launch {
            runCatching { repo.setSubscribed(id, want) }.onSuccess {
                // Copies from the c captured at tap time, not from the current channel state.
                channel = c.copy(subscribed = want, subscribers = (c.subscribers + if (want) 1 else -1).coerceAtLeast(0))
            }
            busy = false
        }
    }

    // The error screen appears only when nothing has loaded. A later error with a channel present
    // falls through to the normal page.
    if (error != null && channel == null) {
        Column(Modifier.fillMaxSize().background(Ink)) {
            SleeplessTopBar("CHANNEL", onBack = { nav.popBackStack() })
            StateMessage(
                title = "Couldn't load this channel",
                message = error,
                actionLabel = "Go back",
                onAction = { nav.popBackStack() },
            )
        }
    } else if (channel == null) {
        LoadingBox()
    } else {
        // Non-null here because the two branches above cover the null cases.
        val c = channel!!
        val owner = c.ownerName
        // True if the server marks the owner blocked or the local block set hides them. It picks
        // the menu label and replaces the whole content area below.
        val ownerHidden = c.ownerBlocked || blocks.hides(c.ownerId, owner)
        val menu = buildList {
            add(
                MenuAction("Report channel", Icons.Filled.Flag) {
                    // Reports always target the channel by its numeric id as a string, not its
                    // owner.
                    reportTarget = ReportTarget("channel", id.toString(), "channel")
                },
            )
            if (owner != null) {
                // No block/unblock action on your own channel.
                if (c.ownerId == null || c.ownerId != myId) {
                    // When ownerId is null the owner name is still shown, so block and unblock are
                    // offered keyed by name alone.
                    if (ownerHidden) {
                        add(
                            MenuAction("Unblock $owner", Icons.Filled.Block) {
                                scope.launch {
                                    // Unblock runs straight away with no dialog. On success it
                                    // clears the flag, shows a notice and refetches videos.
                                    unblockChannel(repo, c, owner, channelState, noticeState, id, videosState)
                                }
                            },
                        )
                    } else {
                        add(MenuAction("Block $owner", Icons.Filled.Block) {
                            // Blocking is deferred: setting blockTarget opens the BlockDialog near
                            // the end of this function.
                            blockTarget = c.ownerId to owner
                        })
                    }
                }
            }
        }

        Box(Modifier.fillMaxSize().background(Ink)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                item {
                    Box(Modifier.fillMaxWidth()) {
                        // The banner is cropped to a 3:1 strip and shows a Surface2 background
                        // while the image loads or if it fails.
                        AsyncImage(
                            model = imageUrl, contentDescription = c.name,
                            modifier = Modifier.fillMaxWidth().aspectRatio(3f)
                                .background(Surface2).bottomHairline(),
                            contentScale = ContentScale.Crop,
                        )
                        // Sits on the banner's top-right corner over a translucent circle, so the
                        // icon stays visible on any image.
                        OverflowMenu(
                            menu,
                            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                                .background(Ink.copy(alpha = 0.6f), CircleShape),
                            tint = TextHi,
                            contentDescription = "Report or block",
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The avatar reuses the banner's imageUrl, so both show the same channel
                        // image.
                        Avatar(imageUrl, c.name, size = 56.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Uses Locale.ROOT so the uppercased name does not change with the
                                // device language.
                                GlitchText(c.name.uppercase(Locale.ROOT), Modifier.weight(1f))
                                if (c.ageRestricted) {
                                    Spacer(Modifier.width(6.dp))
                                    Pill("18+", containerColor = SleeplessRedDeep, contentColor = SleeplessRed)
                                }
                            }
                            c.ownerName?.let {
                                Text(it, color = TextSec, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                            }
                            Kicker("${compactCount(c.subscribers)} subscribers", color = TextMut)
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        // Both buttons call the same toggle. Only the style changes with the
                        // current state, and loading mirrors busy.
                        if (c.subscribed) {
                            SecondaryButton(
                                text = "Subscribed",
                                onClick = { toggleSubscribe(c) },
                                modifier = Modifier.fillMaxWidth(), loading = busy,
                            )
                        } else {
                            PrimaryButton(
                                text = "Subscribe",
                                onClick = { toggleSubscribe(c) },
                                modifier = Modifier.fillMaxWidth(), loading = busy,
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Opens the live player for this channel id, not a video id.
                    if (c.isLive) {
                        PrimaryButton(
                            text = "● Live now: watch",
                            onClick = { nav.navigate(Dest.watchLive(id)) },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    // Blank descriptions are skipped so they leave no empty padded line.
                    c.description?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = MaterialTheme.typography.bodyMedium, color = TextSec,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                    }
                    // Each non-null URL is paired with a fixed label, and blank ones are then
                    // dropped. For example, an empty steamURL and a set discordURL produce only a
                    // Discord button. Button order follows this list.
                    val links = listOfNotNull(
                        c.steamURL?.let { "Steam" to it }, c.patreonURL?.let { "Patreon" to it },
                        c.discordURL?.let { "Discord" to it }, c.youtubeURL?.let { "YouTube" to it },
                        c.xURL?.let { "X" to it }, c.websiteURL?.let { "Website" to it },
                    ).filter { it.second.isNotBlank() }
                    if (links.isNotEmpty()) {
                        FlowRow(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            for ((label, url) in links) {
                                SecondaryButton(label, onClick = { openLink(url) })
                            }
                        }
                    }
                    notice?.let {
                        Text(it, style = MaterialTheme.typography.bodyMedium, color = Positive,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                }
                // When the owner is hidden, one message replaces the upcoming rail, the shorts
                // shelf, the tabs and all lists.
                if (ownerHidden) {
                    item {
                        StateMessage(
                            title = "You blocked " + (owner ?: "this channel's owner"),
                            message = "Their videos are hidden. Unblock them from the ⋮ menu or Settings → Blocked users.",
                            icon = Icons.Filled.Block,
                        )
                    }
                } else {
                    // Fixed keys keep these two rails' state stable as the items below change.
                    item(key = "upcoming") { UpcomingRail(repo, nav, id) }
                    item(key = "shorts-shelf") { ShortsShelf(repo, nav, id) }
                    // Videos is always offered. Playlists appears only if some were loaded, and
                    // community only when supported is exactly true, so a null (unknown) value
                    // leaves it out.
                    val tabs = buildList {
                        add("videos")
                        if (playlists.isNotEmpty()) add("playlists")
                        if (community.supported == true) add("community")
                    }
                    // For example, tab "community" while supported is not true renders videos,
                    // while tab itself keeps its value.
                    val current = if (tabs.contains(tab)) tab else "videos"
                    // The tab strip is shown only when there is more than one choice.
                    if (tabs.size > 1) {
                        item { ChannelTabs(tabs, current) { tab = it } }
                    }
                    when (current) {
                        "playlists" -> items(playlists, key = { "pl-${it.id}" }) { p ->
                            PlaylistRow(p, repo) { nav.navigate(Dest.playlist(p.id)) }
                        }
                        "community" -> channelCommunityItems(community, repo, nav, postMenus)
                        else -> {
                            item(content = channelVideosHeader)
                            // The "No videos yet" message is added in place of rows; items with an
                            // empty list then adds nothing.
                            if (videos.isEmpty()) {
                                item(content = noChannelVideosMessage)
                            }
                            // Keyed by video id so rows keep their identity when the list is
                            // refetched after an unblock.
                            items(videos, key = { it.id }) { v ->
                                VideoRow(v, repo) { nav.navigate(it) }
                            }
                        }
                    }
                }
            }
            // The arguments are the visibility flag, then confirm, then decline. Confirm stores
            // the over-18 choice before hiding the gate; decline leaves the screen.
            AgeGateOverlay(
                ageGate,
                {
                    scope.launch {
                        repo.setOver18(true)
                        ageGate = false
                    }
                },
                { nav.popBackStack() },
            )
        }
        // Drawn after the main Box so community overlays cover the whole page. It receives the
        // current videos list.
        ChannelCommunityOverlays(repo, community, postMenus, id, videos)
        // Dismissing the sheet clears reportTarget, which removes it from composition.
        reportTarget?.let { ReportSheet(repo, it) { reportTarget = null } }
        // Dismiss only clears the target. The success callback also shows the returned text as a
        // notice and marks the owner blocked.
        blockTarget?.let { (uid, name) ->
            BlockDialog(repo, uid, name, { blockTarget = null }) {
                blockTarget = null
                notice = it
                // Setting ownerBlocked on the captured channel makes ownerHidden true on the next
                // recomposition, so content hides right away without waiting for blockSet.
                channel = c.copy(ownerBlocked = true)
            }
        }
    }
}

/*
 * The channel screen's fixed list items, a Videos section header and an empty-channel
 * message, as single shared lambda instances.
 */
internal val channelVideosHeader: @Composable (LazyItemScope.() -> Unit) = { SectionHeader("Videos") }

internal val noChannelVideosMessage: @Composable (LazyItemScope.() -> Unit) = { CenteredMessage("No videos on this channel yet.") }

private suspend fun unblockChannel(
    repository: SleeplessRepository,
    channel: Channel,
    owner: String,
    channelState: MutableState<Channel?>,
    noticeState: MutableState<String?>,
    id: Int,
    videosState: MutableState<List<Video>>
) {
    // A failed unblock returns silently, leaving the channel, notice and videos unchanged.
    runCatching { repository.unblock(channel.ownerId, owner) }
        .onFailure { return }
    // The screen state changes only after the repository unblock succeeds.
    channelState.value = channel.copy(ownerBlocked = false)
    noticeState.value = "$owner is unblocked."
    // Keep the current list when reloading the videos fails.
    videosState.value = runCatching { repository.channelVideos(id) }
        .getOrDefault(videosState.value)
}

/** The community tab's rows: "New post" for the owner, the posts, and paging at the end. */
private fun LazyListScope.channelCommunityItems(
    posts: ChannelPostsState,
    repo: SleeplessRepository,
    nav: NavHostController,
    menus: PostMenus,
) {
    if (posts.canPost) {
        item(key = "post-new") {
            PrimaryButton(
                "New post",
                onClick = { posts.composing = true },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                icon = Icons.Filled.Edit,
            )
        }
    }
    val error = posts.error
    when {
        error != null && posts.posts.isEmpty() -> item(key = "posts-error") {
            StateMessage("Couldn't load posts", error, actionLabel = "Try again", onAction = { posts.refresh() })
        }
        posts.posts.isEmpty() && posts.loading -> item(key = "posts-loading") { LoadingBox() }
        posts.posts.isEmpty() -> item(key = "posts-empty") { CenteredMessage("No posts yet.") }
    }
    items(posts.posts, key = { "post-${it.id}" }) { p ->
        PostCard(repo, p, menus, nav, onChanged = posts::update, onOpen = { nav.navigate(Dest.post(p.id)) })
    }
    // Reaching the end asks for the next page; a failed page is asked for again next time.
    if (posts.nextPage != null) {
        item(key = "posts-more") {
            LaunchedEffect(posts.posts.size) { posts.loadMore() }
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = SleeplessRed, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
            }
        }
    }
}

/** The community tab's dialogs: the post composer and what the post menus open. */
@Composable
private fun ChannelCommunityOverlays(
    repo: SleeplessRepository,
    posts: ChannelPostsState,
    menus: PostMenus,
    channelId: Int,
    videos: List<Video>,
) {
    if (posts.composing) {
        PostComposer(repo, channelId, videos, onDismiss = { posts.composing = false }) {
            posts.composing = false
            posts.added(it)
        }
    }
    PostMenuOverlays(
        repo, menus,
        onEdited = posts::update,
        onDeleted = posts::remove,
        onBlocked = posts::refresh,
    )
}

/** The channel's tab strip. */
@Composable
private fun ChannelTabs(tabs: List<String>, current: String, onSelect: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().bottomHairline().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        tabs.forEach { t ->
            val selected = t == current
            Column(
                Modifier.clickable { onSelect(t) }.padding(horizontal = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Kicker(
                    t.uppercase(Locale.ROOT),
                    Modifier.padding(vertical = 12.dp),
                    color = if (selected) TextHi else TextMut,
                )
                Box(Modifier.width(24.dp).height(2.dp).background(if (selected) SleeplessRed else Color.Transparent))
            }
        }
    }
}

/** One playlist of the channel: its thumbnail with the count, title and description. */
@Composable
private fun PlaylistRow(p: Playlist, repo: SleeplessRepository, onClick: () -> Unit) {
    var thumb by remember(p.thumbUrl) { mutableStateOf<String?>(null) }
    LaunchedEffect(p.thumbUrl) { thumb = runCatching { repo.absolute(p.thumbUrl) }.getOrNull() }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(140.dp).aspectRatio(16f / 9f).brandCard(fill = Surface2)) {
            if (thumb != null) {
                AsyncImage(model = thumb, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
            Pill("${p.count} videos", modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(p.title, color = TextHi, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            p.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = TextMut, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
