package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/** A downloaded caption/subtitle track. */
@Serializable
data class DownloadedCaption(
    val lang: String,
    val label: String,
    val path: String,
)
