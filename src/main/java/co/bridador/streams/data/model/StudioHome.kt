/*
 * Bundles channels, topics, upload limits and end-screen limits into one serializable value.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in omitted fields with empty lists or default
 * limit objects.
 */
@Serializable
data class StudioHome(
    val channels: List<StudioChannel> = emptyList(),
    val topics: List<StudioTopic> = emptyList(),
    val limits: StudioLimits = StudioLimits(),
    val endScreen: EndScreenLimits = EndScreenLimits(),
)
