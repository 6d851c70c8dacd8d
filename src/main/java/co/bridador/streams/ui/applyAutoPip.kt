package co.bridador.streams.ui

import androidx.compose.runtime.State
import co.bridador.streams.playback.PlayerHost

// Keep the host's auto-PiP in sync with the setting.
internal suspend fun applyAutoPip(host: PlayerHost, pipOnLeave: State<Boolean>) { host.setAutoPip(pipOnLeave.value) }
