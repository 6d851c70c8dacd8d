/*
 * Serializable notification record; id and message are required, and the rest default to null or
 * unread.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NotificationItem(
    val id: Int,
    val message: String,
    val link: String? = null,
    val timestamp: String? = null,
    val read: Boolean = false,
)
