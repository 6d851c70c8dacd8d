/*
 * Renders the overflow menu on a video or stream card and carries out the row a user picks.
 * CardMenuButton reads its host, save-to-list callback and platform services from the composition,
 * and for videos also a download action. Opening the menu starts a timed load of the card's flags
 * into local state, and CardMenuLogic turns that state and the available callbacks into the list
 * of rows. labelFor turns each row into text and an icon from the same state. runItem performs the
 * chosen row, reading and writing that state through getter and setter lambdas, so optimistic
 * toggles and their rollbacks land in the composable's state, and failures reach the user as host
 * notices through fail.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.PlaylistAdd
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material.icons.outlined.ThumbUp as OutlinedThumbUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.model.CardState
import co.bridador.streams.data.repo.CardItem
import co.bridador.streams.data.repo.CardMenuLogic
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.LocalPlatform
import co.bridador.streams.platform.PlatformServices
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.textSec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** The host that card menus report notices, navigation and reports to; the menu renders nothing without one. */
val LocalCardMenu: ProvidableCompositionLocal<CardMenuHost?> = staticCompositionLocalOf { null }

/**
 * The "⋮" overflow menu a video/stream card shows. Which rows appear is decided
 * by [CardMenuLogic]; the server-driven flags are loaded when the menu opens and
 * the rows render once they are known.
 *
 * @param kind `"video"` or `"stream"`.
 * @param id   the video id or stream-event id.
 * @param channelId a fallback channel id when the loaded state has none.
 * @param title the shown title, used for the share text.
 */
@Composable
fun CardMenuButton(
    repo: SleeplessRepository,
    kind: String,
    id: Int,
    channelId: Int,
    title: String,
    modifier: Modifier = Modifier,
) {
    // Without a host the function returns before any state is remembered, so the card shows no
    // button at all.
    val host = LocalCardMenu.current ?: return
    val openSaveToList = LocalSaveToList.current
    val platform = LocalPlatform.current
    // Only videos get a download action; for streams it stays null, so CardMenuLogic.items is told
    // there is no download and the DOWNLOAD branch of runItem does nothing.
    val download = if (kind == "video") rememberDownloadMenuAction(id) else null
    val scope = rememberCoroutineScope()

    // Also the key of the loading effect, so each change of this flag relaunches that effect.
    var open by remember { mutableStateOf(false) }
    // True while a load is in flight.
    var busy by remember { mutableStateOf(false) }
    // The loaded flags, followed by optimistic toggles. Keyed by the item so a
    // card never carries one item's flags to another.
    var state by remember(kind, id) { mutableStateOf<CardState?>(null) }

    // Load the flags when the menu opens; if the read times out, keep the
    // previous state.
    LaunchedEffect(open) {
        // Closing the menu relaunches the effect and cancels any load still running; returning
        // here keeps the closed case from starting a new read.
        if (!open) return@LaunchedEffect
        busy = true
        // Waits at most 4,000 ms, and a timeout yields null. For example, a first open that times
        // out leaves state null, so the menu shows the rows CardMenuLogic gives for a null state.
        val loaded = withTimeoutOrNull(4_000) { repo.cards.state(kind, id) }
        state = loaded ?: state
        busy = false
    }

    Box(modifier) {
        IconButton(
            onClick = { open = true },
            modifier = Modifier.size(48.dp),
            content = moreOptionsIcon,
        )
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = Surface2,
        ) {
            // The spinner appears only when nothing has been loaded yet; on a reopen the earlier
            // state's rows stay visible while fresh flags load.
            if (busy && state == null) {
                Box(
                    Modifier
                        .width(220.dp)
                        .height(56.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = SleeplessRed,
                        strokeWidth = 2.dp,
                    )
                }
            } else {
                // One snapshot of state for this pass, so the row list, labels and tint all agree.
                val s = state
                val items = CardMenuLogic.items(
                    kind,
                    s,
                    openSaveToList != null,
                    download != null,
                )
                items.forEach { item ->
                    val (label, icon) = labelFor(item, s, download?.label)
                    // A click closes the menu first. runItem then gets the state as it was at
                    // click time for its optimistic step, plus getState and setState, which read
                    // and write the live state after the server replies.
                    DropdownMenuItem(
                        text = {
                            Text(
                                label,
                                color = TextHi,
                            )
                        },
                        leadingIcon = {
                            Icon(
                                icon,
                                contentDescription = null,
                                tint = if (item == CardItem.UPVOTE && s?.liked == true) {
                                    // Red only when the loaded state says liked; a null state
                                    // counts as not liked.
                                    SleeplessRed
                                } else {
                                    TextSec
                                },
                            )
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        onClick = {
                            open = false
                            runItem(
                                item = item,
                                scope = scope,
                                host = host,
                                repo = repo,
                                platform = platform,
                                state = state,
                                getState = { state },
                                setState = { state = it },
                                kind = kind,
                                id = id,
                                channelId = channelId,
                                title = title,
                                save = openSaveToList,
                                download = download,
                            )
                        },
                    )
                }
            }
        }
    }
}

/** Label + icon for one menu row, reflecting the optimistic server flags. */
private fun labelFor(item: CardItem, s: CardState?, downloadLabel: String?): Pair<String, ImageVector> = when (item) {
    CardItem.WATCH_LATER -> "Save to Watch later" to Icons.Filled.WatchLater
    CardItem.SAVE_TO_LIST -> "Save to a list…" to Icons.AutoMirrored.Outlined.PlaylistAdd
    // A null state shows the same label and outlined icon as a not-liked one.
    CardItem.UPVOTE -> if (s?.liked == true) "Remove upvote" to Icons.Filled.ThumbUp else "Upvote" to Icons.Outlined.OutlinedThumbUp
    CardItem.SHARE -> "Share" to Icons.Filled.Share
    // The download action's own label takes precedence over the generic text.
    CardItem.DOWNLOAD -> (downloadLabel ?: "Download") to Icons.Filled.Download
    CardItem.CHANNEL -> "Go to channel" to Icons.Filled.Tv
    // A loaded owner name goes into the label, so an ownerName of X gives "Go to X"; without it
    // the generic text is used.
    CardItem.STREAMER -> (s?.ownerName?.let { "Go to $it" } ?: "Go to streamer") to Icons.Filled.Person
    CardItem.TOPIC -> (s?.topicName?.let { "Go to topic: $it" } ?: "Go to topic") to Icons.Filled.Category
    // A null state reads as not subscribed.
    CardItem.SUBSCRIBE -> if (s?.subscribed == true) "Unsubscribe" to Icons.Filled.NotificationsOff else "Subscribe" to Icons.Filled.NotificationsActive
    CardItem.REPORT -> "Report" to Icons.Filled.Flag
}

/** Shows the failure of an action to the user through the host's notice. */
private fun Throwable.fail(host: CardMenuHost, what: String) {
    // ApiErrors.message gets the error and a fallback built from what; for example, what = "save
    // it" gives the fallback "Couldn't save it.".
    host.notice(ApiErrors.message(this, "Couldn't $what."))
}

/** Execute one menu row. Toggles are applied optimistically and rolled back
 * when the server call fails. */
private fun runItem(
    item: CardItem,
    scope: CoroutineScope,
    host: CardMenuHost,
    repo: SleeplessRepository,
    platform: PlatformServices,
    state: CardState?,
    getState: () -> CardState?,
    setState: (CardState?) -> Unit,
    kind: String,
    id: Int,
    channelId: Int,
    title: String,
    save: ((Int) -> Unit)?,
    download: MenuAction?,
) {
    // The click-time state: toggles compute their new value from it, while their coroutines use
    // getState so they change whatever state is current when the call returns.
    val s = state
    when (item) {
        // The notice includes whatever quickSave returns, so a result X reads "Saved to X".
        CardItem.WATCH_LATER -> scope.launch {
            runCatching { repo.cards.quickSave(id) }
                .onSuccess { host.notice("Saved to $it") }
                .onFailure { it.fail(host, "save it") }
        }
        // Hands only the id to the save callback; without one the click does nothing beyond
        // closing the menu.
        CardItem.SAVE_TO_LIST -> save?.invoke(id)
        // Toggles do nothing until flags are loaded, since there is no current value to flip.
        CardItem.UPVOTE -> if (s != null) {
            val next = !s.liked
            // Flip locally first so the label and tint change at once.
            setState(s.copy(liked = next))
            scope.launch {
                // On success the server's liked flag and like count overwrite the local values.
                // For example, if liked was false, next is true, and a failed call sets liked back
                // to false.
                runCatching { repo.cards.setLiked(kind, id, next) }
                    .onSuccess { r -> setState(getState()?.copy(liked = r.liked, likes = r.likes)) }
                    .onFailure {
                        // Sets !next rather than restoring s, so only the liked flag reverts and
                        // other fields written in the meantime stay.
                        setState(getState()?.copy(liked = !next)) // roll back
                        it.fail(host, "update the upvote")
                    }
            }
        }
        CardItem.SHARE -> scope.launch {
            // Resolve the absolute URL before handing the text to the share sheet.
            val url = runCatching { repo.absolute(s?.link ?: if (kind == "video") "/play/$id" else null) }.getOrNull()
            // Errors from the share call are caught and dropped, so sharing never shows a notice.
            runCatching { platform.share(CardMenuLogic.shareText(title, url)) }
        }
        CardItem.DOWNLOAD -> download?.onClick?.invoke()
        // A loaded channelId of zero or below counts as missing; for example, a state channelId of
        // 0 with a fallback of 17 opens channel 17.
        CardItem.CHANNEL -> host.nav.navigate(
            Dest.channel(s?.channelId?.takeIf { it > 0 } ?: channelId),
        )
        // The streamer and topic rows navigate only when the state carries those ids; otherwise
        // the click just closes the menu.
        CardItem.STREAMER -> s?.ownerId?.let { host.nav.navigate(Dest.streamer(it)) }
        CardItem.TOPIC -> s?.topicId?.let { host.nav.navigate(Dest.topic(it)) }
        CardItem.SUBSCRIBE -> if (s != null) {
            val next = !s.subscribed
            setState(s.copy(subscribed = next))
            scope.launch {
                // Uses the same channel fallback as the channel row and confirms with a notice
                // only on success.
                runCatching { repo.cards.setSubscribed(s.channelId.takeIf { it > 0 } ?: channelId, next) }
                    .onSuccess { host.notice(if (next) "Subscribed" else "Unsubscribed") }
                    .onFailure {
                        // Reverts only the subscribed flag, mirroring the upvote rollback.
                        setState(getState()?.copy(subscribed = !next)) // roll back
                        it.fail(host, "update the subscription")
                    }
            }
        }
        // Both branches build the target from the item's kind, its id as text and the kind again.
        CardItem.REPORT -> host.report(
            if (kind == "video") {
                ReportTarget("video", id.toString(), "video")
            } else {
                ReportTarget("stream", id.toString(), "stream")
            },
        )
    }
}

/**
 * The card menu's trigger icon, a three-dot more-options glyph, as one shared composable lambda.
 * Tinted with textSec and labelled for screen readers through its content description.
 */
internal val moreOptionsIcon: @Composable (() -> Unit) = {
    Icon(
        imageVector = Icons.Filled.MoreVert,
        contentDescription = "More options",
        tint = textSec
    )
}
