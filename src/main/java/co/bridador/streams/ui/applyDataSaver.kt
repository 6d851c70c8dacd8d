package co.bridador.streams.ui

import androidx.compose.runtime.State
import co.bridador.streams.playback.PlayerHost

// Keep the engine's data saver in sync with the setting.
internal suspend fun applyDataSaver(host: PlayerHost, dataSaver: State<Boolean>) { host.engine.setDataSaver(dataSaver.value) }
