package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Upload/metadata limits: maximum title and description lengths, maximum tag
 * count and tag length, and the maximum thumbnail size in bytes.
 */
@Serializable
data class StudioLimits(
    val titleMax: Int = 255,
    val descriptionMax: Int = 4096,
    val tagsMax: Int = 30,
    val tagMax: Int = 40,
    val thumbnailMaxBytes: Long = 8 * 1024 * 1024,
)
