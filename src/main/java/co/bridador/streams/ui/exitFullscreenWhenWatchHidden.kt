package co.bridador.streams.ui

import co.bridador.streams.playback.PlayerHost

// Leaving the watch route drops fullscreen.
internal suspend fun exitFullscreenWhenWatchHidden(watchVisible: Boolean, host: PlayerHost) {
    // Acts only when fullscreen is on; otherwise the host is untouched.
    if (!watchVisible && host.fullscreen) host.setFullscreen(false, false)
}
