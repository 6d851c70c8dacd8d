package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState

import co.bridador.streams.data.model.WatchList
import co.bridador.streams.data.repo.SleeplessRepository

import kotlinx.coroutines.CoroutineScope

/// Toggles this video's membership in one watch list.
internal class WatchLaterSheetToggle(private val list: WatchList, private val scope: CoroutineScope, private val state: MutableState<SheetState>, private val busyIds: MutableState<Set<Int>>, private val rowError: MutableState<String?>, private val repo: SleeplessRepository, private val videoId: Int, private val onChanged: ((Set<Int>) -> Unit)) : Function0<Unit> {
    /**
     * List is passed last here, unlike the constructor. Every call reuses the same captured
     * values, so repeated taps act on one list.
     */
    override fun invoke() {
        watchLaterSheetToggle(scope, state, busyIds, rowError, repo, videoId, onChanged, list)
    }
}
