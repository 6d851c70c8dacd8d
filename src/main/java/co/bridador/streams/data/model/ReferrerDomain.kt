/*
 * Serializable pair of a domain and its view count; missing fields decode to empty and zero.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReferrerDomain(val domain: String = "", val views: Int = 0)
