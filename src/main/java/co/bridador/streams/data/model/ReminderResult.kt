/*
 * Serializable reminder outcome; missing fields decode as not reminded, with a count of zero.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReminderResult(val reminded: Boolean = false, val reminderCount: Int = 0)
