package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.data.repo.StudioLogic
import kotlinx.coroutines.CoroutineScope

private suspend fun saveScheduledEvent(
    startMillis: Long?,
    editing: MutableState<UpcomingEvent?>,
    repo: SleeplessRepository,
    channelId: Int,
    title: String,
    desc: String?,
    done: (String?) -> Unit,
    creating: MutableState<Boolean>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    events: MutableState<List<UpcomingEvent>>,
    error: MutableState<String?>,
) {
    // A null start stays null rather than becoming a timestamp.
    val start = startMillis?.let { StudioLogic.isoUtc(it) }
    // Read once before the request, so the success notice matches what was sent even though
    // editing is cleared afterwards.
    val ed = editing.value
    runCatching {
        if (ed != null) {
            repo.studio.editScheduled(ed.id, title, start, desc)
        } else {
            // A new event needs a start time; editing may keep the old one.
            val s = start ?: throw IllegalStateException("Pick a start time.")
            repo.studio.scheduleStream(channelId, title, s, desc)
        }
    }.onSuccess {
        // Success passes null to done. Failure passes the message instead and leaves creating and
        // editing unchanged.
        done(null); creating.value = false; editing.value = null
        notice.value = if (ed != null) "Saved." else "Scheduled. Subscribers got a bell."
        load(scope, repo, channelId, events, error)
    }.onFailure { done(ApiErrors.message(it, "Couldn't save.")) }
}
