package co.bridador.streams.data.chat

/** Outcome of [LiveChat.send]. */
sealed interface SendResult {
    data object Sent : SendResult

    /** Nothing left to send after trimming. */
    data object Empty : SendResult

    /** No joined session (connecting, backing off, or the post failed). */
    data object NotConnected : SendResult

    /** Refused locally by a reject pattern; [reason] is shown to the user. */
    data class Rejected(val reason: String) : SendResult
}
