package co.bridador.streams.data.chat

/**
 * One line of live chat. [id] is the room's stanza id when it has one; [mine] marks a line sent
 * under this client's nick; [system] a line from the room itself (no sender nick).
 */
data class ChatMessage(
    val id: String,
    val nick: String,
    val text: String,
    val mine: Boolean,
    val system: Boolean,
)
