package co.bridador.streams.playback

import androidx.compose.ui.geometry.Rect

/** A surface's measured bounds, the holder that reported them ([owner]) and what it shows ([key]). */
data class SlotBounds(
  val owner: String,
  val key: String,
  val rect: Rect,
)
