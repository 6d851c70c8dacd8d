package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/** Pause or resume history recording; the answer carries the resulting state under the same key. */
@Serializable
data class HistoryPauseRequest(val paused: Boolean = false)
