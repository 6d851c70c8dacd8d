package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

// Reminder button toggle: sets or clears the reminder on an event, using the button's busy and
// error states.

/** Toggle the reminder for [event]; does nothing while a previous toggle is still running. */
private fun remindToggle(
    scope: kotlinx.coroutines.CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    repo: co.bridador.streams.data.repo.SleeplessRepository,
    event: co.bridador.streams.data.model.UpcomingEvent,
    onChanged: (co.bridador.streams.data.model.UpcomingEvent) -> Unit,
) {
    // Delegating to the passed states lets writes reach the caller's button.
    var remindBusy by busyState
    var remindError by errorState
    if (remindBusy) return
    // Set before launching, so a second tap arriving before the coroutine starts is already
    // rejected.
    remindBusy = true
    remindError = null
    scope.launch {
        // Asks for the opposite of the event's current reminded flag.
        runCatching { repo.setReminder(event.id, !event.reminded) }
            .onSuccess { onChanged(event.copy(reminded = it.reminded, reminderCount = it.reminderCount)) }
            .onFailure {
                remindError =
                    co.bridador.streams.data.ApiErrors.message(it, "Couldn't change the reminder.")
            }
        // Cleared after success or failure alike, so the button never stays locked after an error.
        remindBusy = false
    }
}
