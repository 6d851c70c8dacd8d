package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.repo.SleeplessRepository

/** Blocks the user and reports the outcome through [onDone] or the error state. */
internal suspend fun blockDialogBlock(
    repository: SleeplessRepository,
    userId: Int?,
    username: String,
    onDone: (String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    runCatching { repository.block(userId, username) }
        .onSuccess { onServer ->
            busy.value = false
            // The result of block tells whether the block reached the server or only holds on this
            // device, and the message says which.
            onDone(
                if (onServer) "$username is blocked." else "$username is blocked on this device."
            )
        }
        .onFailure {
            // busy is cleared on both paths, so a failed block never leaves it set.
            busy.value = false
            error.value = ApiErrors.message(it, "Couldn't block them.")
        }
}
