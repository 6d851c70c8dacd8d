package co.bridador.streams.ui

import co.bridador.streams.playback.PlayerHost

// On a phone on the watch route, fullscreen follows the orientation once the
// window has a width (upper 32 bits of the packed size).
internal suspend fun restoreFullscreenOnLandscape(watchVisible: Boolean, phone: Boolean, win: Long, host: PlayerHost, landscape: Boolean) {
    // Zero width means the window isn't measured yet, so fullscreen stays unchanged.
    if (watchVisible && phone && (win shr 32).toInt() > 0) host.setFullscreen(landscape, false)
}
