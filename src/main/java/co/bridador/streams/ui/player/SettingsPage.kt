package co.bridador.streams.ui.player

/** Which page of the in-player settings is showing. */
internal enum class SettingsPage { Main, Quality, Speed, Captions }
