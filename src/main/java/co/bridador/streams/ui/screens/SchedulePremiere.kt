package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.model.StudioVideo
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.data.repo.StudioLogic
import kotlinx.coroutines.CoroutineScope

/**
 * Schedules the selected video to premiere at [at] (epoch millis, sent as an
 * ISO UTC string). On success the form refills from the returned video; a
 * failure is turned into the error message by [fail].
 */
internal suspend fun schedulePremiere(
    repo: SleeplessRepository,
    videoId: Int,
    at: Long,
    scope: CoroutineScope,
    video: MutableState<StudioVideo?>,
    title: MutableState<String>,
    description: MutableState<String>,
    tags: MutableState<String>,
    topicId: MutableState<Int?>,
    allowComments: MutableState<Boolean>,
    ai: MutableState<String>,
    thumb: MutableState<String>,
    message: MutableState<Pair<String, Boolean>?>,
) {
    // The millis are sent through StudioLogic.isoUtc, so the server gets an ISO UTC string rather
    // than a raw number.
    runCatching { repo.getStudio().setPremiere(videoId, StudioLogic.isoUtc(at)) }
        .onSuccess {
            // The form refills from the video the server returns, so it shows what was actually
            // stored.
            fill(scope, video, title, description, tags, topicId, allowComments, ai, repo, thumb, it)
            // On failure nothing is refilled, so the user's edits stay in the form.
            say(message, "Premiere scheduled. Subscribers got a bell.")
        }
        .onFailure { fail(message, it, "Couldn't schedule the premiere.") }
}
