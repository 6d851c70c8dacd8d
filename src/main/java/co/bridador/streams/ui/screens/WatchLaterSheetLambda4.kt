package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import co.bridador.streams.data.repo.SleeplessRepository

import kotlinx.coroutines.CoroutineScope

/// Sheet content: hands the captured state and callbacks on to the sheet body.
class WatchLaterSheetLambda4(onDismiss: () -> Unit, sheetState: MutableState<SheetState>, scope: CoroutineScope, repo: SleeplessRepository, videoId: Int, onChanged: ((Set<Int>) -> Unit), busyIds: MutableState<Set<Int>>, rowError: MutableState<String?>, flagState: MutableState<Boolean>, optionalFlagState: MutableState<Boolean?>, textState: MutableState<String>, secondFlagState: MutableState<Boolean>) : Function3<ColumnScope, Composer?, Int, Unit> {
    /**
     * All holders are shared MutableState objects, so values the sheet body writes are seen by
     * every other reader of the same holders.
     */
    private val onDismiss: () -> Unit
    private val sheetState: MutableState<SheetState>
    private val scope: CoroutineScope
    private val repo: SleeplessRepository
    private val videoId: Int
    private val onChanged: (Set<Int>) -> Unit
    private val busyIds: MutableState<Set<Int>>
    private val rowError: MutableState<String?>
    private val flagState: MutableState<Boolean>
    private val optionalFlagState: MutableState<Boolean?>
    private val textState: MutableState<String>
    private val secondFlagState: MutableState<Boolean>

    init {
        this.onDismiss = onDismiss
        this.sheetState = sheetState
        this.scope = scope
        this.repo = repo
        this.videoId = videoId
        this.onChanged = onChanged
        this.busyIds = busyIds
        this.rowError = rowError
        this.flagState = flagState
        this.optionalFlagState = optionalFlagState
        this.textState = textState
        this.secondFlagState = secondFlagState
    }

    /**
     * Argument order must match watchLaterSheetR8Lambda exactly. flagState and secondFlagState
     * share a type, so swapping them still compiles. changed is passed through untouched.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer?, changed: Int) {
        watchLaterSheetR8Lambda(onDismiss, sheetState, scope, repo, videoId, onChanged, busyIds, rowError, flagState, optionalFlagState, textState, secondFlagState, columnScope, composer, changed)
    }
}
