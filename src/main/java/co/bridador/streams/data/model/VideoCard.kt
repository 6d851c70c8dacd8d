/*
 * Serializable card record: id, start, kind and title must be present when decoding, while the
 * null-defaulted fields may be omitted.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoCard(
    val id : Int,
    val start : Double,
    val kind : String,
    val targetId : Int? = null,
    val url : String? = null,
    val title : String,
    val teaser : String? = null,
    val image : String? = null,
)
