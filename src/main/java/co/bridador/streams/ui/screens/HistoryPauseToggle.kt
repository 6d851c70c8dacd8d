package co.bridador.streams.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.repo.SleeplessRepository

/**
 * Pause/resume watch-history recording. Takes the paused state the server reports, or reverts it
 * (with a snackbar) if the API call fails.
 */
private suspend fun togglePauseHistory(
    repository: SleeplessRepository,
    want: Boolean,
    paused: MutableState<Boolean>,
    snackbar: SnackbarHostState
) {
    val isPausedResult = runCatching { repository.setHistoryPaused(want) }
    if (isPausedResult.isSuccess) {
        val isPaused = isPausedResult.getOrThrow()
        // The server's reported value wins, even if it differs from want.
        paused.value = isPaused
    }
    val exception = isPausedResult.exceptionOrNull()
    exception?.let { throwable ->
        paused.value = !want
        val errorMessage = ApiErrors.message(throwable, "Couldn't change that.")
        snackbar.showSnackbar(errorMessage)
    }
}
