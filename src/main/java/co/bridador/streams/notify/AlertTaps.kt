package co.bridador.streams.notify

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-scoped carrier for the *most recent* notification tap. The link is
 * carried in a monotonic-counter flow rather than a boolean so two taps on
 * *different* notifications in quick succession each produce a distinct value
 * instead of coalescing into one.
 */
object AlertTaps {
    private var counter = 0L
    private val _pending = MutableStateFlow<Pair<Long, String>?>(null)

    /** `(seq, link)` of the latest unhandled tap; `link` is `""` when there is none. */
    val pending: StateFlow<Pair<Long, String>?> = _pending

    /** Stamp a tap with its link. */
    fun tapped(link: String?) {
        // The counter is incremented before assignment, so two taps with the same link still
        // differ by seq and are not merged by StateFlow equality.
        counter++
        _pending.value = counter to (link ?: "")
    }

    /** Clear the stamp once the tap has been handled. */
    fun consume() {
        // Collectors see null until the next tapped call.
        _pending.value = null
    }
}
