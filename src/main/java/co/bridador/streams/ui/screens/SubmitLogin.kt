package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.repo.SleeplessRepository

private suspend fun submitLogin(
    repo: SleeplessRepository,
    base: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    onLoggedIn: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) = runCatching {
    // A blank base keeps the repository's current base URL; it is set first so login goes to the
    // new server.
    if (base.value.isNotBlank()) repo.setBaseUrl(base.value)
    repo.login(email.value.trim(), password.value)
}
    .onSuccess { busy.value = false; onLoggedIn() }
    .onFailure {
        busy.value = false
        // 400, 401 and 403 all mean the credentials were rejected, so they share one message.
        error.value = if (ApiErrors.status(it) in listOf(400, 401, 403)) {
            "That email and password don't match."
        } else {
            ApiErrors.message(it, "Sign-in failed.")
        }
    }
