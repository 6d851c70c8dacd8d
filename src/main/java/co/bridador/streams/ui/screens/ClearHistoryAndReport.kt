package co.bridador.streams.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.HistoryItem
import co.bridador.streams.data.repo.SleeplessRepository

/**
 * Wipes the user's watch history, then (on success) empties the local list and marks that there
 * is nothing more to load; on failure shows the error in the snackbar.
 */
private suspend fun clearHistoryAndReport(
    repository: SleeplessRepository,
    items: MutableState<List<HistoryItem>>,
    hasMore: MutableState<Boolean>,
    snackbar: SnackbarHostState
) {
    val clearHistoryResult = runCatching { repository.clearHistory() }
    if (clearHistoryResult.isSuccess) {
        // Cleared only after the server call succeeds; on failure the list is left as it was.
        items.value = emptyList<HistoryItem>()
        // Set to false so nothing requests another page of the wiped history.
        hasMore.value = false
    }
    val exception = clearHistoryResult.exceptionOrNull()
    exception?.let { throwable ->
        val errorMessage = ApiErrors.message(throwable, "Couldn't clear your history.")
        snackbar.showSnackbar(errorMessage)
    }
}
