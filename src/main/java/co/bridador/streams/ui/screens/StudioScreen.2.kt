package co.bridador.streams.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.StudioHome
import co.bridador.streams.data.model.StudioVideo
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.launch

@Composable
fun StudioScreen(repo: SleeplessRepository) {
    val scope = rememberCoroutineScope()
    var home by remember { mutableStateOf<StudioHome?>(null) }
    var missing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var channelId by remember { mutableStateOf<Int?>(null) }
    var filter by remember { mutableStateOf("drafts") }
    var videos by remember { mutableStateOf<List<StudioVideo>>(emptyList()) }
    // Thumbnail URLs resolved per video.
    var thumbs by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }

    fun loadVideos() {
        // With no channel, nothing is fetched and the previous list stays.
        val cid = channelId ?: return
        scope.launch {
            runCatching { repo.studio.videos(cid, filter) }
                .onSuccess {
                    videos = it
                    error = null
                    // Rebuilt with each list; if two videos share an id, associate keeps the last
                    // URL.
                    thumbs = it.associate { v -> v.id to repo.studio.thumbUrl(v) }
                }
                .onFailure { error = ApiErrors.message(it, "Couldn't load your videos.") }
        }
    }

    fun load() {
        scope.launch {
            runCatching { repo.studio.home() }
                .onSuccess { h ->
                    if (h == null) missing = true
                    else {
                        home = h
                        // Keep any still-accessible prior selection; else default
                        // to the first channel.
                        channelId = if (channelId != null && h.channels.any { it.id == channelId }) channelId
                        else h.channels.firstOrNull()?.id
                        // Also called directly because, when the kept channel equals the current
                        // one, the keyed effect below won't re-run, so videos wouldn't refresh
                        // after sign-in.
                        loadVideos()
                    }
                }
                .onFailure { error = ApiErrors.message(it, "Couldn't load Studio.") }
        }
    }

    // Load on sign-in; reload the videos when the channel or filter changes.
    LaunchedEffect(ContentCache.authClearGen) { load() }
    // On first composition channelId is still null, so this returns at once; the first real fetch
    // comes through load().
    LaunchedEffect(channelId, filter) { loadVideos() }

}
