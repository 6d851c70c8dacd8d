package co.bridador.streams.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.data.repo.StudioLogic
import co.bridador.streams.data.repo.StudioVideo
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec
import kotlinx.coroutines.CoroutineScope

/** Horizontally scrolling row of filter chips; picking one clears the list and reloads it. */
@Composable
private fun LazyItemScope.StudioFilterRow(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    filter: MutableState<String>,
    videos: MutableState<List<StudioVideo>?>,
    channelId: MutableState<String>,
    error: MutableState<String>,
    thumbs: MutableState<Map<String, String>>,
) {
    // Padding after horizontalScroll insets the chips inside the scrolled content, so the margin
    // scrolls with them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each entry destructures into a key and a label; a chip shows as selected only when its
        // key equals filter.value, so none is highlighted if the filter matches no key.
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
    error: MutableState<String>,
    channelId: MutableState<String>,
    filter: MutableState<String>,
    videos: MutableState<List<StudioVideo>?>,
    thumbs: MutableState<Map<String, String>>,
) {
    // Retry reloads with the current filter and channelId and leaves videos as it is.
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
        // The number goes through compactCount rather than being shown in full.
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
