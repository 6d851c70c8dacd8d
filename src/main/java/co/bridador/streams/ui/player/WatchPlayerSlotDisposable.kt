package co.bridador.streams.ui.player

import androidx.compose.runtime.DisposableEffectResult

import co.bridador.streams.playback.PlayerHost

/** Clears the watch slot registered by [owner] when the effect is disposed. */
internal class WatchPlayerSlotDisposable(
    private val host: PlayerHost,
    private val owner: String,
) : DisposableEffectResult {
  override fun dispose() {
    // This runs when the effect leaves composition or its keys change, and owner stays fixed for
    // this instance.
    host.clearWatchSlot(owner)
  }
}
