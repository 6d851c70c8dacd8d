package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CancelScheduledAction(
    private val scope: CoroutineScope,
    private val repo: SleeplessRepository,
    private val e: UpcomingEvent,
    private val notice: MutableState<String?>,
    private val channelId: Int,
    private val events: MutableState<List<UpcomingEvent>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The list reloads only after the cancel succeeds. On failure, only the notice changes
            // to show the error, and the current list stays as shown.
            runCatching { repo.studio.cancelScheduled(e.id) }
                .onSuccess { notice.value = "Cancelled."; load(scope, repo, channelId, events, error) }
                .onFailure { notice.value = ApiErrors.message(it, "Couldn't cancel.") }
        }
    }
}
