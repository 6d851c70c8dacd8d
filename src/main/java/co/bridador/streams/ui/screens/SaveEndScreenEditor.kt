package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.EndScreenEditor
import co.bridador.streams.data.model.EndScreenRow
import co.bridador.streams.data.repo.SleeplessRepository

/**
 * Saves the current rows as the video's end screen and adopts the elements the save returns.
 */
private suspend fun saveEndScreenEditor(
    repo: SleeplessRepository,
    videoId: Int,
    rows: MutableState<List<EndScreenRow>>,
    editor: EndScreenEditor,
    onSaved: (Int) -> Unit,
    data: MutableState<EndScreenEditor?>,
    dirty: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // runCatching catches every exception, so a failed save only sets error and never throws here.
    runCatching { repo.studio.saveEndScreen(videoId, rows.value) }
        .onSuccess { saved ->
            // Adopt the saved elements; the rest of the editor stays as it was.
            data.value = editor.copy(elements = saved.elements)
            // Rows take the returned elements, so the editor shows what the save stored.
            rows.value = saved.elements
            dirty.value = false
            // Receives the saved element count, e.g. 3 for three elements.
            onSaved(saved.elements.size)
        }
        .onFailure { error.value = ApiErrors.message(it, "Couldn't save the end screen.") }
    // Runs after either outcome, so saving always clears.
    saving.value = false
}
