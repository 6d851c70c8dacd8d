package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.model.StudioVideo
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.PickedImage
import kotlinx.coroutines.CoroutineScope

/**
 * Uploads a chosen image as the video's thumbnail, then refills the form from
 * the video the server returns. [thumbBusy] clears whether it worked or not.
 */
internal suspend fun uploadThumbnail(
    repo: SleeplessRepository,
    videoId: Int,
    image: PickedImage,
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
    thumbBusy: MutableState<Boolean>,
) {
    runCatching {
        // image.read() runs inside runCatching, so a failed read is reported by fail just like a
        // failed upload.
        repo.getStudio().uploadThumbnail(videoId, image.name, image.mime, image.read())
    }
        .onSuccess {
            // The form refills from the returned video, not from the picked image.
            fill(scope, video, title, description, tags, topicId, allowComments, ai, repo, thumb, it)
            say(message, "Thumbnail updated.")
        }
        .onFailure { fail(message, it, "Couldn't upload that image.") }
    // This runs after either branch, so the busy flag clears whether the upload worked or failed.
    thumbBusy.value = false
}
