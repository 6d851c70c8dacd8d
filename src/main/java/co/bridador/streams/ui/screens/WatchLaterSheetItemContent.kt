package co.bridador.streams.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import co.bridador.streams.data.model.WatchList
import co.bridador.streams.data.repo.SleeplessRepository

import kotlinx.coroutines.CoroutineScope

/// Row of one watch list: whether the video is saved in it, whether it is busy,
/// and a remembered toggle.
class WatchLaterSheetItemContent(private val items: List<WatchList>, private val s: SheetState, private val state: MutableState<SheetState>, private val scope: CoroutineScope, private val repo: SleeplessRepository, private val videoId: Int, private val onChanged: ((Set<Int>) -> Unit), private val busyIds: MutableState<Set<Int>>, private val rowError: MutableState<String?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val list = items[index]
        // Throws ClassCastException unless s is SheetState.Ready, so rows must only be built once
        // loaded.
        val saved = (s as SheetState.Ready).saved.contains(list.id)
        val busy = busyIds.value.contains(list.id)
        // busyIds and rowError are not remember keys. Replacing those holders keeps the toggle
        // built with the old ones.
        val onToggle = remember(state, scope, repo, videoId, onChanged, list) {
            WatchLaterSheetToggle(list, scope, state, busyIds, rowError, repo, videoId, onChanged)
        }
        ListCheckRow(list, saved, busy, onToggle)
    }
}
