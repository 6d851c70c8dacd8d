package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavHostController
import co.bridador.streams.data.model.StudioHome
import co.bridador.streams.data.model.StudioVideo
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.Silver
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.VivaRed
import kotlinx.coroutines.launch

@Composable
fun StudioScreen(repo: SleeplessRepository, nav: NavHostController) {
    var home by remember { mutableStateOf<StudioHome?>(null) }
    var missing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var channelId by remember { mutableStateOf<Int?>(null) }
    var filter by remember { mutableStateOf("all") }
    var videos by remember { mutableStateOf<List<StudioVideo>?>(null) }
    var thumbs by remember { mutableStateOf<Map<String, Coil.ImageSource>>(emptyMap()) }
    val scope = rememberCoroutineScope()

    // Fetches the home first, then the video list for the selected channel and current filter.
    // Runs on every resume and from the "Try again" action.
    fun load() {
        scope.launch {
            val h = repo.getStudioHome().getOrElse {
                // A failed home fetch leaves any earlier `home` in place. A missing Studio is
                // recorded separately from a generic error so it gets its own message.
                if (it is StudioMissingException) missing = true
                else error = "Couldn't load your channels."
                return@launch
            }
            // Clears flags left by an earlier failure; otherwise `missing` would keep hiding the
            // channels that just loaded.
            missing = false
            error = null
            home = h
            val id = channelId ?: h.channels.firstOrNull()?.id // keep the rail's pick on re-loads
            channelId = id
            id ?: return@launch // zero channels renders the empty state below
            // On failure the error is only raised when no list is shown yet, so a failed refresh
            // on resume keeps the old videos on screen.
            repo.getStudioVideos(id, filter).fold(
                onSuccess = { vids ->
                    videos = vids
                    thumbs = vids.coilSources(repo)
                },
                onFailure = {
                    if (videos == null) error = "Couldn't load your videos."
                },
            )
        }
    }

    // Reload every time the screen resumes.
    LifecycleResumeEffect(Unit) {
        load()
        // No cleanup on pause; loads already launched in `scope` keep running.
        onPauseOrDispose { }
    }

    Column(Modifier.fillMaxSize().background(Ink)) {
        SleeplessTopBar(title = "STUDIO", onBack = { nav.popBackStack() })

        // Local copy so the branches below can smart-cast `home`.
        val h = home
        when {
            // Checked first, so it outranks a cached home, an error and the spinner.
            missing -> StateMessage(
                "Studio isn't on this server yet",
                "Manage your videos on the website for now.",
                icon = Icons.Filled.VideoLibrary,
            )
            // The full-screen error only replaces Studio when there is no home to show; a later
            // failure with a cached home keeps the current view.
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
                            ChannelRail(h.channels, channelId) { id ->
                                if (id != channelId) {
                                    channelId = id
                                    // Clearing both shows the spinner instead of the previous
                                    // channel's videos or error while the new list loads.
                                    videos = null // fresh channel → fresh list (and fresh error/retry state)
                                    error = null
                                    scope.launch {
                                        repo.getStudioVideos(id, filter).fold(
                                            onSuccess = { vids ->
                                                videos = vids
                                                thumbs = vids.coilSources(repo)
                                            },
                                            onFailure = { error = "Couldn't load your videos." },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The header shows only when the selected channel is found.
                    val channel = h.channels.firstOrNull { it.id == channelId }
                    // The header is skipped when no channel in the list has the selected id.
                    if (channel != null) {
                        item { ChannelHeader(channel, nav, repo) }
                    }
                    item {
                        // Each key is sent to `getStudioVideos` as the filter and shown as the
                        // chip label; the initial `filter` value "all" is the first entry.
                        val tabs = listOf("all", "uploads", "streams", "failed")
                        LazyRow(
                            modifier = Modifier.fillMaxWidth(),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            items(tabs) { key ->
                                FilterChip(
                                    selected = filter == key,
                                    onClick = {
                                        if (key != filter) {
                                            filter = key
                                            // Same reset as a channel switch, so the old filter's
                                            // results never show under the new chip.
                                            videos = null
                                            error = null
                                            scope.launch {
                                                // With no channel selected no request is made.
                                                repo.getStudioVideos(channelId ?: return@launch, key).fold(
                                                    onSuccess = { vids ->
                                                        videos = vids
                                                        thumbs = vids.coilSources(repo)
                                                    },
                                                    onFailure = { error = "Couldn't load your videos." },
                                                )
                                            }
                                        }
                                    },
                                    label = { Text(key) },
                                    colors = FilterChipDefaults.filterChipColors(
                                        selectedContainerColor = VivaRed.copy(alpha = 0.18f),
                                        selectedLabelColor = VivaRed,
                                        containerColor = Surface2,
                                        labelColor = Silver,
                                    ),
                                    border = null,
                                )
                            }
                        }
                    }
                    // Local copy for smart casts. The list items below use `it.id` as the key, so
                    // ids must be unique within one list.
                    val vids = videos
                    when {
                        // Failure with nothing cached: say so (with retry) rather
                        // than sit on a spinner forever.
                        vids == null && error != null -> item {
                            StateMessage(
                                "Couldn't load your videos", error,
                                actionLabel = "Try again",
                                onAction = {
                                    error = null
                                    scope.launch {
                                        // Retries with whatever channel and filter are current
                                        // when the button is pressed.
                                        repo.getStudioVideos(channelId ?: return@launch, filter).fold(
                                            onSuccess = { vids2 ->
                                                videos = vids2
                                                thumbs = vids2.coilSources(repo)
                                            },
                                            onFailure = { error = "Couldn't load your videos." },
                                        )
                                    }
                                },
                            )
                        }
                        // No list and no error means a request is still pending.
                        vids == null -> item { LoadingBox() }
                        // The empty message depends on the filter: "all" means the channel has no
                        // videos, any other key means the filter matched none.
                        vids.isEmpty() -> item {
                            StateMessage(
                                title = if (filter == "all") "No videos yet" else "Nothing here",
                                message = if (filter == "all") "Uploads and stream recordings land here."
                                else "No videos match this filter.",
                                icon = Icons.Filled.VideoLibrary,
                            )
                        }
                        else -> items(vids, key = { it.id }) { v ->
                            StudioVideoItem(v, nav, thumbs)
                        }
                    }
                }
            }
        }
    }
}
