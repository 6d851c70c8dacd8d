/*
 * Renders the downloads library screen and a button that links to it, both reading the same
 * downloader taken from the platform composition local. The downloader's item list and storage
 * total arrive as flows collected into Compose state, so each emission recomposes the list, the
 * header and the link's count. DownloadLogic turns that state into text, order and progress
 * values. User actions go back to the downloader: pause, resume and remove are called directly
 * from click handlers, while delete-all runs in a coroutine. Each delete is gated by a
 * confirmation dialog that is driven by local state.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import co.bridador.streams.data.Qualities
import co.bridador.streams.data.model.DownloadItem
import co.bridador.streams.data.model.DownloadStatus
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.download.DownloadLogic
import co.bridador.streams.download.DownloadSync
import co.bridador.streams.download.VideoDownloader
import co.bridador.streams.platform.LocalPlatform
import co.bridador.streams.platform.epochMillis
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.sleeplessRedDeep
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.surface3
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec
import co.bridador.streams.ui.theme.cardRadius
import co.bridador.streams.ui.theme.brandCard

import coil3.compose.AsyncImage

import kotlinx.coroutines.launch

/** The downloads library: every download with its progress and pause/resume/delete, and the storage total. */
@Composable
fun DownloadsScreen(repo: SleeplessRepository, nav: NavHostController) {
    // The same platform object that OfflineDownloadsLink reads, so both views show one shared
    // list.
    val downloader: VideoDownloader = LocalPlatform.current.downloads
    // Recomposes the screen whenever the downloader emits a new list; `used` below does the same
    // for the byte total.
    val items by downloader.items.collectAsState()
    val used by downloader.storageUsedBytes.collectAsState()
    // Each dialog is driven only by its own state. A non-null pendingDelete shows the single-item
    // dialog, and setting it back to null closes it.
    var confirmDeleteAll by remember { mutableStateOf(false) }
    var pendingDelete by remember { mutableStateOf<DownloadItem?>(null) }
    // The scope is tied to this screen's composition, so a launched removeAll belongs to it rather
    // than to the dialog, which closes straight away.
    val scope = rememberCoroutineScope()

    // Revalidate the downloads once per visit; a failure is ignored.
    LaunchedEffect(Unit) {
        // The Unit key means this runs on entering composition and again only after the screen
        // leaves and comes back. The current time is passed in rather than read inside
        // DownloadSync.
        runCatching { DownloadSync.revalidate(repo, downloader, epochMillis()) }
    }

    Column(modifier = Modifier.fillMaxSize().background(ink)) {
        // onBack is null when there is no previous back-stack entry, so there is nothing to pop.
        SleeplessTopBar(
            title = "DOWNLOADS",
            onBack = if (nav.previousBackStackEntry != null) ({ nav.popBackStack() }) else null,
            actions = {
                if (items.isNotEmpty()) {
                    // Only opens the confirmation dialog; nothing is deleted until it is
                    // confirmed.
                    IconButton(onClick = { confirmDeleteAll = true }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete all downloads")
                    }
                }
            },
        )
        // Checked after the top bar, so the title still shows on platforms without downloads.
        if (!downloader.supported) {
            // Platforms without downloads get a note instead of the list.
            StateMessage(
                title = "Downloads aren't available here yet",
                body = "Offline downloads are on the Android app for now.",
                icon = Icons.Filled.Download,
            )
            // Leaves only the Column's content lambda. The dialog code after the Column is still
            // composed.
            return@Column
        }
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Header text, for example 1 item gives "1 video · …" and 3 items give "3 videos · …".
            // The byte figure comes from DownloadLogic.formatBytes.
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { Kicker("${items.size} video${if (items.size == 1) "" else "s"} · ${DownloadLogic.formatBytes(used)} used", color = textMut) }
            }
            // The header item still shows above this, reading "0 videos".
            if (items.isEmpty()) item { Kicker("Nothing downloaded yet") }
            // The list is shown in DownloadLogic.ordered order. Keys must be unique within a
            // LazyColumn, so each videoId may appear at most once in items; keying by id keeps a
            // row's state with its download when the order changes.
            items(DownloadLogic.ordered(items), key = { "dl-${it.videoId}" }) { item ->
                DownloadRow(
                    item = item,
                    onOpen = { nav.navigate(Dest.watchVideo(item.videoId)) },
                    onPause = { downloader.pause(item.videoId) },
                    onResume = { downloader.resume(item.videoId) },
                    onDelete = { pendingDelete = item },
                )
            }
        }
    }

    // Confirm a single delete before removing the file.
    pendingDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete this download?", color = textHi) },
            text = { Text("\"${item.meta.title}\" will be removed from this device.", color = textSec) },
            confirmButton = { PrimaryButton("Delete", onClick = { downloader.remove(item.videoId); pendingDelete = null }) },
            dismissButton = { SecondaryButton("Cancel", onClick = { pendingDelete = null }) },
            containerColor = surface1,
        )
    }

    // Confirm "Delete all" before wiping every download.
    if (confirmDeleteAll) {
        // The confirm button launches removeAll and clears the flag in the same click, so the
        // dialog closes without waiting for the removal to finish.
        AlertDialog(
            onDismissRequest = { confirmDeleteAll = false },
            title = { Text("Delete all downloads?", color = textHi) },
            text = { Text("Frees ${DownloadLogic.formatBytes(used)}.", color = textSec) },
            confirmButton = {
                PrimaryButton("Delete all", onClick = {
                    scope.launch { downloader.removeAll() }
                    confirmDeleteAll = false
                })
            },
            dismissButton = { SecondaryButton("Cancel", onClick = { confirmDeleteAll = false }) },
            containerColor = surface1,
        )
    }
}

/** The "Watch your downloads" button. Renders nothing when there are no completed downloads; tapping opens
 *  the downloads library. */
@Composable
fun OfflineDownloadsLink(onOpen: () -> Unit) {
    // Reads the same shared downloader as DownloadsScreen, so the count updates as downloads
    // finish.
    val downloader = LocalPlatform.current.downloads
    val items by downloader.items.collectAsState()
    // Only finished downloads are counted. Queued, paused and failed ones don't make the button
    // appear.
    val doneCount = items.count { it.isDone }
    // Returning early emits nothing at all, so the caller's layout gets no empty box.
    if (doneCount == 0) return
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The label carries the count, for example "Watch your downloads (2)".
        PrimaryButton("Watch your downloads ($doneCount)", onClick = onOpen, icon = Icons.Filled.Download)
    }
}

/** One download row: 16:9 thumb, title + status line + a progress bar, and an inline pause/resume/delete. */
@Composable
private fun DownloadRow(
    item: DownloadItem,
    onOpen: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onDelete: () -> Unit,
) {
    // Once re-verification is due, a finished download asks to go online.
    val verifyDue = item.isDone && DownloadLogic.expired(epochMillis(), item.verifiedAt)
    // Tapping the row opens the watch screen only for finished downloads. On unfinished rows the
    // tap does nothing, but the icon buttons at the end still respond.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = item.isDone) { onOpen() }
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 140 dp width at a 16:9 ratio gives a thumbnail about 78.75 dp tall.
        Box(
            modifier = Modifier
                .width(140.dp)
                .aspectRatio(16 / 9f)
                .brandCard(color = surface2),
        ) {
            // A local file:// poster through the shared fade model.
            AsyncImage(
                model = fadeModel(item.meta.thumbPath?.let { "file://$it" }),
                contentDescription = item.meta.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(cardRadius)),
            )
            // The age badge sits in the top-right corner and the quality badge in the
            // bottom-right, so both can show at once.
            if (item.meta.ageRestricted) {
                Pill("18+", background = sleeplessRedDeep, border = sleeplessRed,
                    modifier = Modifier.align(Alignment.TopEnd).padding(5.dp))
            }
            // A null height means no quality badge. Otherwise Qualities.label turns the pixel
            // height into the badge text.
            item.meta.height?.let { h ->
                Pill(Qualities.label(h), modifier = Modifier.align(Alignment.BottomEnd).padding(5.dp))
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives this column all the width left between the thumbnail and the action
        // buttons, which is what makes the ellipsis on long titles take effect.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.meta.title, color = textHi, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A blank channel name skips both the text and its spacer, so the status line moves
            // up.
            if (item.meta.channelName.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(item.meta.channelName, color = textSec, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(3.dp))
            // A due re-verification replaces the normal status text. The line turns red for that
            // case and for failed downloads; every other status stays muted.
            Kicker(
                if (verifyDue) "Go online to keep watching" else DownloadLogic.statusLine(item),
                color = if (item.status == DownloadStatus.Failed || verifyDue) redBright else textMut,
                maxLines = 2,
            )
            // A null progress hides the bar and its spacer completely.
            DownloadLogic.progress(item)?.let { progress ->
                Spacer(Modifier.height(6.dp))
                if (progress < 0f) {
                    // A negative progress shows an indeterminate bar.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(3.dp), color = sleeplessRed, trackColor = surface3)
                } else {
                    // A determinate bar that takes the progress through a lambda, so the value is
                    // read when the bar draws.
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(3.dp), color = sleeplessRed, trackColor = surface3)
                }
            }
        }
        // Inline actions: pause/resume only while a transfer or wait is live; delete always.
        when (item.status) {
            // Queued items and those waiting for a network or for Wi-Fi count as live, so they can
            // be paused before any bytes move.
            DownloadStatus.Downloading, DownloadStatus.Queued, DownloadStatus.WaitingForWifi, DownloadStatus.WaitingForNetwork ->
                IconButton(onClick = onPause) { Icon(Icons.Filled.Pause, contentDescription = "Pause") }
            DownloadStatus.Paused ->
                IconButton(onClick = onResume) { Icon(Icons.Filled.PlayArrow, contentDescription = "Resume") }
            // Retry calls the same resume callback as the paused case; only the label differs.
            DownloadStatus.Failed ->
                IconButton(onClick = onResume) { Icon(Icons.Filled.PlayArrow, contentDescription = "Retry") }
            // Finished downloads get no pause or resume control, only the delete button below.
            DownloadStatus.Done -> Unit
        }
        // Only sets pendingDelete; the file is removed after the user confirms in the dialog.
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "Delete download") }
    }
}
