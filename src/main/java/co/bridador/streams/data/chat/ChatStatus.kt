package co.bridador.streams.data.chat

/** Connection state of a [LiveChat]. */
sealed interface ChatStatus {
    data object Connecting : ChatStatus

    data object Live : ChatStatus

    /** Lost; the next attempt starts in [retryInSec] seconds. */
    data class Reconnecting(val reason: String, val retryInSec: Int) : ChatStatus

    /** Stopped for good; [reason] is shown to the user. */
    data class Failed(val reason: String) : ChatStatus
}
