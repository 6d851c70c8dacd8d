package co.bridador.streams.ui.screens

import co.bridador.streams.data.repo.SleeplessRepository

/**
 * Suspends, so callers need a coroutine; the flag passes through unchanged.
 */
internal suspend fun updateAutoplay(repository: SleeplessRepository, enabled: Boolean) {
    repository.setAutoplay(enabled)
}
