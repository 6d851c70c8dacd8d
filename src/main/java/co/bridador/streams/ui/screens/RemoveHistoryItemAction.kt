package co.bridador.streams.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import co.bridador.streams.data.model.HistoryItem
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope

/** Removes one entry from watch history. */
private class RemoveHistoryItemAction(
    private val item: HistoryItem,
    private val scope: CoroutineScope,
    private val items: MutableState<List<HistoryItem>>,
    private val snackbar: SnackbarHostState,
    private val repository: SleeplessRepository
) : () -> Unit {
    /**
     * A plain no-argument callback, so the menu can call it without a coroutine; the scope is
     * handed on for removeHistoryItem to use.
     */
    override fun invoke() {
        removeHistoryItem(
            scope = scope,
            items = items,
            snackbar = snackbar,
            repository = repository,
            item = item
        )
    }
}
