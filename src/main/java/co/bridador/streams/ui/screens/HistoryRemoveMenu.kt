package co.bridador.streams.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import co.bridador.streams.data.model.HistoryItem
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope

/** Overflow menu on a watch-history entry: removes the entry from history. */
private class HistoryRemoveMenu(
    private val scope: CoroutineScope,
    private val repository: SleeplessRepository,
    private val item: HistoryItem,
    private val items: MutableState<List<HistoryItem>>,
    private val snackbar: SnackbarHostState
) {
    @Composable
    operator fun invoke() {
        val imageVector = Icons.Filled.RemoveCircleOutline
        val onClick =
            remember(scope, repository, item) {
                RemoveHistoryItemAction(
                    item = item,
                    scope = scope,
                    items = items,
                    snackbar = snackbar,
                    repository = repository
                )
            }
        // The menu holds a single action; its label and icon are rebuilt each composition, while
        // the click action is remembered.
        OverflowMenu(
            actions =
                listOf(MenuAction(label = "Remove from history", icon = imageVector, onClick = onClick))
        )
    }
}
