package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.BlockedUser
import co.bridador.streams.data.repo.SleeplessRepository

/** Undo one block, dropping it from the list on success, then clear the user's busy mark. */
internal suspend fun blockedUserUnblock(
    user: BlockedUser,
    repository: SleeplessRepository,
    users: MutableState<List<BlockedUser>?>,
    error: MutableState<String?>,
    busy: MutableState<Set<String>>
) {
    // On success the user is removed by equality; a null list stays null.
    runCatching { repository.unblock(user.userId, user.username) }
        .onSuccess { blockedUsersSetUsers(users, blockedUsersGetUsers(users)?.filterNot { it == user }) }
        .onFailure { blockedUsersSetError(error, ApiErrors.message(it, "Couldn't unblock.")) }
    // Runs after either outcome, so the username never stays in the busy set.
    blockedUsersSetBusy(busy, blockedUsersGetBusy(busy) - user.username)
}
