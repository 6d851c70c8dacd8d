package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import co.bridador.streams.data.model.StudioVideo
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.data.repo.StudioLogic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Uses the frame at playback time [t] as the thumbnail, then reloads the video once after a short wait. */
private suspend fun setThumbnailFromFrame(
    repo: SleeplessRepository, videoId: Int, t: Double,
    message: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope,
    video: MutableState<StudioVideo?>, title: MutableState<String>, description: MutableState<String>,
    tags: MutableState<String>, topicId: MutableState<Int>, allowComments: MutableState<Boolean>,
    ai: MutableState<String>, thumb: MutableState<String>, thumbBusy: MutableState<Boolean>,
) {
    // The busy flag is cleared below on both the success and failure paths, so it stays set
    // through the five-second wait.
    runCatching { repo.studio.setFrameThumbnail(videoId, t) }
        .onSuccess {
            say(message, "Making the thumbnail from ${StudioLogic.clock(t)}…")
            delay(5_000) // wait before reloading the video
            // Reloads once only; if this fetch fails, the form keeps its current values and no
            // message is shown.
            runCatching { repo.studio.video(videoId) }.onSuccess { fresh ->
                fill(scope, video, title, description, tags, topicId, allowComments, ai, repo, thumb, fresh)
            }
        }
        .onFailure { fail(message, it, "Couldn't use that frame.") }
    thumbBusy.value = false
}

/** Cancel a scheduled premiere, leaving the video a draft. */
private suspend fun cancelPremiere(
    repo: SleeplessRepository, videoId: Int, message: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope, video: MutableState<StudioVideo?>, title: MutableState<String>,
    description: MutableState<String>, tags: MutableState<String>, topicId: MutableState<Int>,
    allowComments: MutableState<Boolean>, ai: MutableState<String>, thumb: MutableState<String>,
) {
    // The returned video refills the form directly, so no second fetch is needed.
    runCatching { repo.studio.clearPremiere(videoId) }
        .onSuccess { fresh ->
            fill(scope, video, title, description, tags, topicId, allowComments, ai, repo, thumb, fresh)
            say(message, "Premiere cancelled; it's a draft.")
        }
        .onFailure { fail(message, it, "Couldn't cancel the premiere.") }
}

private suspend fun deleteVideo(
    repo: SleeplessRepository, videoId: Int, controller: NavHostController,
    message: MutableState<Pair<String, Boolean>?>,
) {
    // Leaves the screen only after the delete succeeds; on failure it stays put and shows the
    // error.
    runCatching { repo.studio.delete(videoId) }
        .onSuccess { controller.popBackStack() }
        .onFailure { fail(message, it, "Couldn't delete the video.") }
}
