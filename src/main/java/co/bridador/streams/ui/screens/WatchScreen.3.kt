package co.bridador.streams.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Flag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import co.bridador.streams.data.BlockSet
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.model.Comment
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.PlatformServices
import co.bridador.streams.playback.PlayerHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // A video id takes precedence over a live channel, so the menu never holds more than one
    // report entry.
    if (videoId != null) add(MenuAction("Report video", Icons.Filled.Flag) { reportTarget.value = ReportTarget("video", videoId.toString(), "video") })
    else if (liveChannelId != null) add(MenuAction("Report stream", Icons.Filled.Flag) { reportTarget.value = ReportTarget("stream", liveChannelId.toString(), "stream") })
    // Without an owner name there is no block or unblock entry, but the report entry added above
    // still stands.
    val name = ownerName.value ?: return@buildList
    // Both sides can be null when the owner id is unknown and no one is signed in. The null check
    // stops that case from counting as the user's own media and hiding the block entry.
    if ((ownerId.value != null && ownerId.value == myId.value)) return@buildList
    // The owner id may be null, so the block set is asked with both the id and the name.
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
    // Unblocking runs in the background, so the menu action returns before the repository call
    // finishes.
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
    // The id may still be null here. The confirmation then holds only the name.
    blockTarget.value = ownerId.value to name
}

fun watchScreenCommentActions(
    reportTarget: MutableState<ReportTarget?>,
    myId: MutableState<Int?>,
    blockTarget: MutableState<Pair<Int?, String>?>,
    c: Comment
): List<MenuAction> = buildList {
    add(MenuAction("Report comment", Icons.Filled.Flag) { reportTarget.value = ReportTarget("comment", c.id.toString(), "comment") })
    val cu = c.userId
    // A commenter is only reportable with a known id. When no one is signed in, every commenter
    // with an id qualifies.
    if (cu != null && cu != myId.value) {
        add(MenuAction("Report ${c.userName}", Icons.Filled.Flag) { reportTarget.value = ReportTarget("user", c.userId.toString(), "user") })
    }
    // No block entry for the signed-in user's own comments.
    val cuu = c.userId
    // A comment with no user id still gets a block entry, carrying a null id and the author name.
    if (cuu != null && cuu == myId.value) return@buildList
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
    premiere: MutableState<Boolean>,
    title: MutableState<String>,
    loadError: MutableState<String?>,
    reloadKey: MutableState<Int>,
    isLive: MutableState<Boolean>,
    offlineCopy: MutableState<Boolean>,
    views: MutableState<Long>,
    uploaded: MutableState<String>,
    aiDisclosure: MutableState<Boolean>,
    channelId: MutableState<Int?>,
    scope: CoroutineScope,
    avatarUrl: MutableState<String?>,
    channelName: MutableState<String>,
    subscribed: MutableState<Boolean>,
    liveChannelId: Int?,
    platform: PlatformServices,
    savedIn: MutableState<Boolean>,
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
    resumedChip: MutableState<Boolean>,
    description: MutableState<String>,
    chapters: MutableState<List<Chapter>>,
    terms: TermsGate,
    draft: MutableState<String>,
    posting: MutableState<Boolean>,
    commentError: MutableState<String?>,
    comments: MutableState<List<Comment>>,
    related: MutableState<List<Video>>,
    lazyColumn: LazyListScope
) {
    with(lazyColumn) {
        item {
            WatchTopSection(repo, nav, chapterNow, playerKey, host, premiere, title, loadError, reloadKey, isLive, offlineCopy, views, uploaded, aiDisclosure, channelId, scope, avatarUrl, channelName, subscribed, videoId, liveChannelId, platform, savedIn, showSave, liked, likeSynced, notice, reportTarget, ownerName, ownerId, myId, blocks, blockTarget, resumedChip, description, chapters)
        }
        if (queue != null && videoId != null) {
            item { WatchQueueSection(repo, nav, queue, videoId) }
        }
        // Live streams without a video id get no comments and no related videos.
        if (videoId != null) {
            item { SectionHeader("Comments") }
            item { CommentComposer(terms, scope, repo, videoId, draft, posting, commentError, comments) }
            // Blocked authors are filtered out before the empty check, so a thread whose comments
            // are all hidden shows the empty note.
            val visible = blocks.value.comments(comments.value)
            if (visible.isEmpty()) item { EmptyNote("Be the first to comment.") }
            // Comment ids must be unique within the list, because lazy list keys may not repeat.
            items(visible, key = { it.id }) { c ->
                CommentRow(repo, c, watchScreenCommentActions(reportTarget, myId, blockTarget, c))
            }
            item { HorizontalRule() }
        }
        if (videoId != null && related.value.isNotEmpty()) {
            item { SectionHeader("Related videos") }
            items(related.value, key = { "rel-${it.id}" }) { v ->
                RelatedVideoCard(repo, nav, v)
            }
        }
    }
}
