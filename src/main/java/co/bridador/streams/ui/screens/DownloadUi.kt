/*
 * Offers a video download from three places: a chip on the watch page, a row in the card menu, and
 * a bottom sheet held at the root and reached through LocalDownloadVideo. The sheet runs
 * prepareDownload once per video id. That call moves one shared MutableState<ReqState> through
 * Loading to Have for an item already in the downloads, to Choose for a quality picker, or
 * straight into beginDownload, which ends in Started or Failed. The chip and the menu row watch
 * the downloader's item list to label themselves, and neither is drawn when the platform doesn't
 * support downloads or no sheet opener is provided.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.Qualities
import co.bridador.streams.data.model.DownloadStatus
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.download.DownloadLogic
import co.bridador.streams.download.DownloadSync
import co.bridador.streams.download.VideoDownloader
import co.bridador.streams.platform.LocalPlatform
import co.bridador.streams.platform.epochMillis
import co.bridador.streams.ui.theme.brandFont
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.line
import co.bridador.streams.ui.theme.lineStrong
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textSec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Opens the root's download sheet for a video id. Null signed out or without download support,
 * which hides the download actions.
 */
val LocalDownloadVideo = staticCompositionLocalOf<((Int) -> Unit)?> { null }

/**
 * The "Download" sheet hoisted in the root: loads the video, asks for a quality when the
 * setting says "ask" and there is a real choice (else takes it from the setting), then hands
 * the spec to the downloader. A video already in the downloads shows its state instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadSheet(
    repo: SleeplessRepository,
    videoId: Int,
    onDismiss: () -> Unit,
    onOpenDownloads: () -> Unit,
) {
    // The downloader comes from the platform composition local, so the same sheet code runs
    // against whatever downloader the platform supplies.
    val downloader = LocalPlatform.current.downloads
    // Keyed on videoId, so opening the sheet for another video starts again at Loading.
    val state = remember(videoId) { mutableStateOf<ReqState>(ReqState.Loading) }
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The sheet is dismissed before the downloads page is opened, so it doesn't stay up on top of
    // the new page.
    val openDownloads = { onDismiss(); onOpenDownloads() }

    // Keyed on videoId: a new id restarts the preparation, and the coroutine is cancelled when the
    // sheet leaves composition.
    LaunchedEffect(videoId) { prepareDownload(repo, downloader, videoId, state) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp),
        containerColor = surface1,
        contentColor = textHi,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.size(7.dp).background(sleeplessRed))
                Spacer(modifier = Modifier.width(10.dp))
                GlitchText("DOWNLOAD", style = MaterialTheme.typography.titleLarge)
            }
            HorizontalDivider(color = line)

            when (val current = state.value) {
                ReqState.Loading -> Box(
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = sleeplessRed, strokeWidth = 3.dp) }

                is ReqState.Choose -> {
                    Kicker("Choose a quality", modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp))
                    // One tappable row per height in the ladder, in ladder order, labelled by
                    // Qualities.label.
                    current.ladder.forEach { height ->
                        Text(
                            Qualities.label(height),
                            color = textHi,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable { scope.launch { beginDownload(repo, downloader, current.video, height, state) } }
                                .padding(horizontal = 20.dp, vertical = 14.dp),
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }

                // A failed download offers the retry; any other offers the downloads page.
                is ReqState.Have -> StateMessage(
                    current.item.meta.title,
                    DownloadLogic.statusLine(current.item),
                    icon = if (current.item.isDone) Icons.Filled.DownloadDone else Icons.Filled.Download,
                    ctaLabel = if (current.item.status == DownloadStatus.Failed) "Retry" else "Open downloads",
                    onCta = {
                        if (current.item.status == DownloadStatus.Failed) {
                            // A failed item is resumed by video id and the sheet closes; no
                            // quality is asked for again.
                            downloader.resume(videoId)
                            onDismiss()
                        } else openDownloads()
                    },
                )

                is ReqState.Started -> StateMessage(
                    "Added to your downloads",
                    current.message,
                    icon = Icons.Filled.Download,
                    ctaLabel = "Open downloads",
                    onCta = openDownloads,
                )

                is ReqState.Failed -> StateMessage(
                    "Couldn't download this video",
                    current.message,
                    ctaLabel = "Close",
                    onCta = onDismiss,
                )
            }
        }
    }
}

/** Shows the item already downloaded, or loads the video and asks for a quality or starts at once. */
internal suspend fun prepareDownload(
    repo: SleeplessRepository,
    downloader: VideoDownloader,
    videoId: Int,
    state: MutableState<ReqState>,
) {
    // An existing download short-circuits everything: the video is not fetched and no quality is
    // asked for.
    downloader.item(videoId)?.let {
        state.value = ReqState.Have(it)
        return
    }
    // Set even though the sheet starts in Loading, because the state object is passed in by the
    // caller and may hold an earlier value.
    state.value = ReqState.Loading
    val video = try {
        repo.video(videoId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Any other error ends the preparation with a message, using the given text when ApiErrors
        // has nothing better.
        state.value = ReqState.Failed(ApiErrors.message(e, "Couldn't load this video."))
        return
    }
    // The ladder is built from the video itself and lists the heights it offers.
    val ladder = DownloadLogic.ladder(video)
    // first() reads the preference's current value once; later changes to the setting don't affect
    // this sheet.
    val pref = repo.downloadQuality.first()
    // needsAsk decides between the picker and an automatic choice; when it returns false, pick
    // chooses the height from the preference, and per beginDownload a null height means the direct
    // file.
    if (DownloadLogic.needsAsk(pref, ladder)) {
        state.value = ReqState.Choose(video, ladder)
    } else {
        beginDownload(repo, downloader, video, DownloadLogic.pick(pref, ladder), state)
    }
}

/** Builds the spec for [video] at [height] (null: the direct file) and starts its download. */
internal suspend fun beginDownload(
    repo: SleeplessRepository,
    downloader: VideoDownloader,
    video: Video,
    height: Int?,
    state: MutableState<ReqState>,
) {
    // Shows the spinner while the spec is built and the download is started, which matters when
    // this is called from a picker tap.
    state.value = ReqState.Loading
    state.value = try {
        // The spec is stamped with the current epoch milliseconds, and any throw from building or
        // starting it leads to the Failed branch.
        downloader.start(DownloadSync.spec(repo, video, height, epochMillis()))
        // The note keeps its leading space so that it reads as a separate sentence after the
        // first.
        val wait = if (repo.downloadWifiOnly.first()) " It downloads over Wi-Fi." else ""
        // For example, a video titled Intro with Wi-Fi-only on gives "\"Intro\" is being saved to
        // this device. It downloads over Wi-Fi.".
        ReqState.Started("\"${video.title}\" is being saved to this device.$wait")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Prefers ApiErrors' text, then the exception's own message, then the generic line.
        ReqState.Failed(ApiErrors.message(e, e.message ?: "Couldn't start the download."))
    }
}

/**
 * The watch page's download chip: "Download", the live percentage, "Downloaded", or a retry.
 * Not drawn where downloads aren't offered. Tapping opens the download sheet for a new video,
 * retries a failed one, and otherwise opens the downloads page.
 */
@Composable
fun DownloadChip(videoId: Int, onOpenDownloads: () -> Unit) {
    val downloader = LocalPlatform.current.downloads
    val openSheet = LocalDownloadVideo.current
    // Returns before anything is drawn, so the chip takes up no space where downloads aren't
    // offered.
    if (!downloader.supported || openSheet == null) return
    // Collected as state so the chip recomposes as the item's progress and status change.
    val items by downloader.items.collectAsState()
    val item = items.firstOrNull { it.videoId == videoId }
    // Any existing item counts as active, whether it is downloading, finished or failed, and this
    // switches the chip's fill, border and text colours.
    val active = item != null
    val shape = RoundedCornerShape(buttonRadius)
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (active) Color(0x33C4141F) else surface1)
            .border(1.dp, if (active) sleeplessRed else lineStrong, shape)
            .clickable {
                // With no item the sheet opens, a failed item resumes in place without the sheet,
                // and any other item leads to the downloads page.
                when {
                    item == null -> openSheet(videoId)
                    item.status == DownloadStatus.Failed -> downloader.resume(videoId)
                    else -> onOpenDownloads()
                }
            }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The done icon shows only when an item exists and is finished; with no item the
        // comparison to true is false.
        Icon(
            if (item?.isDone == true) Icons.Filled.DownloadDone else Icons.Filled.Download,
            null,
            Modifier.size(20.dp),
            tint = if (active) redBright else textSec,
        )
        Spacer(Modifier.width(8.dp))
        // chipLabel also takes a null item, which is the not-yet-downloaded case.
        Text(
            DownloadLogic.chipLabel(item).uppercase(),
            color = if (active) redBright else textHi,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = brandFont,
            letterSpacing = 0.1.em,
        )
    }
}

/**
 * The card menu's "Download" row for a video: labelled by its download state, it opens the
 * download sheet. Null (no row) where downloads aren't offered.
 */
@Composable
fun rememberDownloadMenuAction(videoId: Int): MenuAction? {
    val downloader = LocalPlatform.current.downloads
    val openSheet = LocalDownloadVideo.current
    // Null means the caller adds no download row to the menu.
    if (!downloader.supported || openSheet == null) return null
    val items by downloader.items.collectAsState()
    // The label follows the current item, or the null case when there is none.
    val label = DownloadLogic.chipLabel(items.firstOrNull { it.videoId == videoId })
    // Keyed on the label as well, so a new MenuAction is built only when the download state
    // changes its label, and not on every item-list update.
    return remember(videoId, label, openSheet) {
        MenuAction(label, Icons.Filled.Download) { openSheet(videoId) }
    }
}
