package co.bridador.streams.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.model.StudioHome
import co.bridador.streams.data.model.StudioVideo
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope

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
    thumbs: MutableState<Map<String, String>>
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
            // A null channelId leaves every chip unselected.
            val selected = id == channelId.value
            // Keyed on channel, scope and repo so each chip keeps one click lambda across
            // recompositions. The state holders are read through .value only when clicked, so the
            // current filter is used.
            val onClick = remember(channel, scope, repo) {
                {
                    // Set before loadVideos, which receives the channelId holder rather than a
                    // value, so the load sees the newly tapped channel.
                    channelId.value = channel.id
                    // Cleared first so the previous channel's videos are not shown while the new
                    // list loads.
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
