/*
 * Immutable, serializable chat connection and filtering settings; the defaults describe a disabled
 * chat with empty credentials.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoded input may omit any key; only roomPassword is nullable.
 */
@Serializable
data class ChatInfo(
    val enabled: Boolean = false,
    val boshPath: String = "/xmpp",
    val domain: String = "",
    val jid: String = "",
    val password: String = "",
    val room: String = "",
    val roomService: String = "",
    val roomPassword: String? = null,
    val nick: String = "",
    val maskPatterns: List<String> = emptyList(),
    val rejectPatterns: List<String> = emptyList(),
    val blockedNicks: List<String> = emptyList(),
    val bannedMessageIds: List<String> = emptyList(),
    val needsTerms: Boolean = false,
)
