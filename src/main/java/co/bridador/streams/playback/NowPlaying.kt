package co.bridador.streams.playback

/**
 * What the player loads: [key] names the content (e.g. `video:{id}`), [route] is the Watch route
 * that shows it, [url] is the media.
 */
data class NowPlaying(
  val key: String,
  val route: String,
  val url: String,
  val isHls: Boolean,
  val isLive: Boolean,
  val title: String,
  val channelName: String,
  val artworkUrl: String? = null,
  val captions: List<PlayerCaption> = emptyList(),
  val initialCaption: String? = null,
  val startMs: Long = 0L,
)
