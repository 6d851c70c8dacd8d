/*
 * Generic serializable wrapper whose results list defaults to empty when the field is absent.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PublicList<T>(
    val results: List<T> = emptyList()
)
