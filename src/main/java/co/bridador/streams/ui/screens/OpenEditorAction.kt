package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.model.UpcomingEvent

/**
 * Storing the event here makes a later save edit it instead of creating a new one.
 */
private class OpenEditorAction(
    private val e: UpcomingEvent,
    private val editing: MutableState<UpcomingEvent?>,
) : () -> Unit {
    override fun invoke() { editing.value = e }
}
