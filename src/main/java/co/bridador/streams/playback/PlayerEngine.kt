package co.bridador.streams.playback

/**
 * Everything the [PlayerHost] asks of the one decoder.
 */
interface PlayerEngine {
  /** Current position for the bar readout. */
  fun positionMs(): Long = 0L

  /**
   * Default is a no-op, so engines without seeking ignore the call.
   */
  fun seekTo(ms: Long) {}

  /**
   * Engines that can't report a duration give 0.
   */
  fun durationMs(): Long = 0L

  /** Drift behind the live edge in ms, or null when the decoder isn't on a live stream. */
  fun liveOffsetMs(): Long? = null

  /** Snap to the live edge. */
  fun seekToLiveEdge() {}

  /** Playback rate. */
  val speed: Float
    get() = 1f

  /**
   * Default ignores the request, so speed keeps reporting 1f.
   */
  fun selectSpeed(speed: Float) {}

  /** Video track heights the decoder can render. */
  val videoHeights: List<Int>
    get() = emptyList()

  /** Current pick; null = adaptive or automatic. */
  val currentHeight: Int?
    get() = null

  /** The user's quality pin. Null = no pin. */
  val qualityOverride: Int?
    get() = null

  /** null = back to automatic. */
  fun setQuality(height: Int?) {}

  /** The data-saver knob; default off. */
  fun setDataSaver(enabled: Boolean) {}

  /** Active caption language, null = off. */
  val captionLang: String?
    get() = null

  /** Activate the caption track for [lang] (null = off). Callers pass the language, never URLs. */
  fun selectCaption(lang: String?) {}

  /** Whether the engine can deliver captions at all. */
  val supportsCaptions: Boolean
    get() = false

  /**
   * Resume or pause the decoder — the surface behind one dock button.
   *
   * [playing] = `true` resumes, `false` pauses.
   */
  fun changePlaying(playing: Boolean)

  /**
   * Enter Picture-in-Picture.
   *
   * Returns whether the system accepted.
   */
  fun enterPip(): Boolean

  /** Whether the host can enter PiP on its own right now. */
  val supportsPip: Boolean

  /** The painted frame's width/height ratio; null until an engine can report. */
  val videoAspect: Float?

  val isBuffering: Boolean

  /** The play/pause state the controls read. */
  val isPlaying: Boolean

  /** Turn automatic Picture-in-Picture on or off. */
  fun setAutoPip(enabled: Boolean)

  /**
   * PlayerHost.play calls this only when the item's key differs from the current one.
   */
  fun load(item: NowPlaying)

  /** End the current item and go idle. */
  fun stop()

  /**
   * Registers the callback fired when the item is stopped externally (e.g. from the notification).
   * It is not meant to fire from [stop], because [PlayerHost.close] calls [stop] too.
   */
  fun setOnExternalStop(block: () -> Unit)
}
