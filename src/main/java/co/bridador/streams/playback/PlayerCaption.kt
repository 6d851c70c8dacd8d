package co.bridador.streams.playback

/** One caption track as the API advertises it. */
data class PlayerCaption(
  val lang: String,
  val label: String,
  val url: String,
)
