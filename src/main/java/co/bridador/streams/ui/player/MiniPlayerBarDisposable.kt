package co.bridador.streams.ui.player

import androidx.compose.runtime.DisposableEffectResult

import co.bridador.streams.playback.PlayerHost

/** Clears the mini-player slot when the effect is disposed. */
internal class MiniPlayerBarDisposable(private val host: PlayerHost) : DisposableEffectResult {
  override fun dispose() {
    // Null reports that no mini slot is present after disposal.
    host.reportMiniSlot(null)
  }
}
