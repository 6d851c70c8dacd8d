package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/** Capítulo con nombre y posición de inicio. JSON: { start, title }. */
@Serializable
data class Chapter(
    val start: Double,
    val title: String,
)
