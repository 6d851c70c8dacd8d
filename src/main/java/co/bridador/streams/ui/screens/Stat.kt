package co.bridador.streams.ui.screens

/**
 * note defaults to null, so a stat may omit it.
 */
private data class Stat(val label: String, val value: String, val note: String? = null)
