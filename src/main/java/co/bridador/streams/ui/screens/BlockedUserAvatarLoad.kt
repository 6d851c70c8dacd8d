package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.model.BlockedUser
import co.bridador.streams.data.repo.SleeplessRepository

/** Resolves the user's picture location to an absolute avatar URL, or null on failure. */
internal suspend fun blockedUserAvatarLoad(
    repository: SleeplessRepository,
    user: BlockedUser,
    avatar: MutableState<String?>
) {
    // Any failure resolving the location sets the avatar to null instead of propagating.
    blockedUsersSetAvatar(avatar, runCatching { repository.absolute(user.pictureLocation) }.getOrNull())
}
