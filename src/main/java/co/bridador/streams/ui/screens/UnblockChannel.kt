package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.repo.SleeplessRepository

suspend fun unblockChannel(
    repository: SleeplessRepository,
    channel: Channel,
    owner: String,
    channelState: MutableState<Channel>,
    noticeState: MutableState<String>,
    id: Int,
    videosState: MutableState<List<Video>>
) {
    // A failed unblock returns silently, leaving the channel, notice and videos unchanged.
    runCatching { repository.unblock(channel.ownerId, owner) }
        .onFailure { return }
    // The screen state changes only after the repository unblock succeeds.
    channelState.value = channel.copy(blocked = false)
    noticeState.value = "$owner is unblocked."
    // Keep the current list when reloading the videos fails.
    videosState.value = runCatching { repository.channelVideos(id) }
        .getOrDefault(videosState.value)
}
