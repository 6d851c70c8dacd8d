package co.bridador.streams.ui.player

/** Display mode of the player layer. */
internal enum class LayerMode {
  /**
   * Entries take their ordinal values from declaration order, so reordering them changes
   * ordinal().
   */
  Hidden,

  Watch,

  Mini,

  Fullscreen,

  Pip,
}
