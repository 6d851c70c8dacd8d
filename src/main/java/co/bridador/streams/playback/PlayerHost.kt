package co.bridador.streams.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

import co.bridador.streams.data.model.VideoCard

/**
 * The host that owns what's playing, where each surface sits, and what happens at those edges.
 *
 * One PlayerHost → one decoder. The UI supplies *points*; the host owns the resize and exit sequences.
 */
class PlayerHost(
  val engine: PlayerEngine,
) {
  /** Card click handler, supplied by the watch page that plays the item. */
  var onCard: ((VideoCard) -> Unit)? = null

  // The current suggestions batch, host-owned.
  var cards: List<VideoCard> by mutableStateOf(emptyList())

  // The content key the current [cards] belong to.
  var cardsKey: String? by mutableStateOf(null)

  /**
   * Written only by play, close and the external-stop callback.
   */
  var nowPlaying: NowPlaying? by mutableStateOf(null)
    private set

  // [fullscreen] answers "where are we watching?"; [fullscreenByUser] tells whether that choice was pressed
  // by the user.
  var fullscreen by mutableStateOf(false)
    /**
     * close and an external stop reset this but leave fullscreenByUser as it was.
     */
    private set

  var fullscreenByUser by mutableStateOf(false)
    private set

  /** Whether the single surface currently sits in the PiP window. */
  var inPip by mutableStateOf(false)

  /** Whether Picture-in-Picture arms automatically; every write is forwarded to the engine. */
  var autoPip: Boolean = true
    set(v) {
      // Every write is forwarded, even an unchanged value. The initial true is never sent, because
      // an initializer skips the setter.
      field = v
      engine.setAutoPip(v)
    }

  /** Where the routed video's player slot sits. [owner] is the holder identity, [key] what is loaded there. */
  var watchSlot: SlotBounds? by mutableStateOf(null)
    private set

  /** Where the surface folds to in mini mode. */
  var miniSlot: Rect? by mutableStateOf(null)
    private set

  init {
    // An external stop clears the host's own state.
    engine.setOnExternalStop {
      nowPlaying = null
      fullscreen = false
    }
  }

  fun play(item: NowPlaying) {
    // Same key: only the stored item is replaced, without reloading the engine.
    val sameItem = nowPlaying?.key == item.key
    nowPlaying = item
    if (!sameItem) engine.load(item)
  }

  /** Flip playback based on the engine's current play state. */
  fun togglePlay() {
    // Reads the engine's state, so a pause made elsewhere is respected.
    engine.changePlaying(!engine.isPlaying)
  }

  fun close() {
    // The engine is stopped before the host clears its state.
    engine.stop()
    nowPlaying = null
    fullscreen = false
  }

  /** Switch fullscreen on or off, recording whether the user pressed for it. */
  fun setFullscreen(
    on: Boolean,
    byUser: Boolean,
  ) {
    // fullscreenByUser is written before fullscreen.
    fullscreenByUser = byUser
    fullscreen = on
  }

  /** Enter PiP when something is playing and the engine supports it. Returns whether the window opened. */
  fun enterPip(): Boolean = nowPlaying != null && engine.supportsPip && engine.enterPip()

  /** Publishes the watch slot; equal bounds publish no write. */
  fun reportWatchSlot(
    owner: String,
    key: String,
    rect: Rect,
  ) {
    val next = SlotBounds(owner, key, rect)
    // Data-class equality compares owner, key and rect together.
    if (watchSlot != next) watchSlot = next
  }

  /** Owner-guarded: only the holder that placed the slot can clear it. */
  fun clearWatchSlot(owner: String) {
    // Another owner's clear is ignored, so a newer holder's slot survives an older holder's clear.
    if (watchSlot?.owner == owner) watchSlot = null
  }

  /** Publishes the mini slot; equal rects publish no write. */
  fun reportMiniSlot(rect: Rect?) {
    if (miniSlot != rect) miniSlot = rect
  }
}
