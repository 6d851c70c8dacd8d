package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.DeepLink

private suspend fun signInWithQr(
    repo: SleeplessRepository,
    code: String,
    link: DeepLink,
    onLoggedIn: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) = runCatching { repo.loginWithQr(code, link.query["host"]) }
    .onSuccess { busy.value = false; onLoggedIn() }
    .onFailure {
        busy.value = false
        // Status 410 tells the user to rescan a fresh QR; other failures show the exception
        // message or a fallback.
        error.value = if (ApiErrors.status(it) == 410) "That QR expired — get a fresh one on the website and scan again."
        else it.message ?: "QR sign-in failed"
    }
