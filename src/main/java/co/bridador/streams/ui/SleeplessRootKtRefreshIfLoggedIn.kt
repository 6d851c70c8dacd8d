package co.bridador.streams.ui

import co.bridador.streams.data.repo.SleeplessRepository

internal suspend fun refreshIfLoggedIn(loggedIn: Boolean, repo: SleeplessRepository) {
    // Logged-out callers skip refreshBlocks entirely; nothing else happens.
    if (loggedIn) {
        repo.refreshBlocks()
    }
}
