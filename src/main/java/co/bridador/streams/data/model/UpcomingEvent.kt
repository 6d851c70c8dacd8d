/*
 * Holds one scheduled stream or premiere as decoded by kotlinx.serialization, where defaults let a
 * payload omit most fields and the channelID and videoID keys map to camel-case properties. The
 * computed flags below read only the kind and state strings.
 */
package co.bridador.streams.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An upcoming stream or premiere, with its channel, reminder state and
 * playback links.
 */
@Serializable
data class UpcomingEvent(
    val id: Int,
    val kind: String = "stream",            // "stream" | "premiere"
    val state: String = "upcoming",         // "upcoming" | "waiting" | "live"
    val title: String,
    val description: String = "",
    val startAt: String,
    val serverTime: String? = null,
    val startsInSeconds: Long? = null,
    @SerialName("channelID") val channelId: Int,
    val channelName: String = "",
    val channelLoc: String = "",
    val channelImage: String? = null,
    val ageRestricted: Boolean = false,
    val thumbnail: String? = null,
    @SerialName("videoID") val videoId: Int? = null,
    val reminded: Boolean = false,
    val reminderCount: Int = 0,
    val liveUrl: String? = null,
    val watchUrl: String? = null,
    val hlsUrl: String? = null,
) {
    /**
     * True only for the exact string "premiere", so the default kind and any unknown value count
     * as a stream.
     */
    val isPremiere: Boolean get() = kind == "premiere"
    val isLive: Boolean get() = state == "live"
    /**
     * "waiting" also counts as upcoming, so no event is both live and upcoming, and any
     * unrecognised state is neither.
     */
    val isUpcoming: Boolean get() = state == "upcoming" || state == "waiting"
}
