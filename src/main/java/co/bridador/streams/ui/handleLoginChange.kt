package co.bridador.streams.ui

import androidx.compose.runtime.MutableState
import co.bridador.streams.platform.PlatformServices
import co.bridador.streams.playback.PlayerHost

// Logging out closes the player and removes all saved downloads, but only
// when a logged-in session is actually lost.
internal suspend fun handleLoginChange(loggedIn: Boolean, host: PlayerHost, platform: PlatformServices, wasLoggedIn: MutableState<Boolean>) {
    if (wasLoggedIn.value && !loggedIn) {
        host.close()
        platform.downloads.removeAll()
    }
    // Updated on every call, so only a true-to-false change triggers cleanup; starting logged out
    // never clears downloads.
    wasLoggedIn.value = loggedIn
}
