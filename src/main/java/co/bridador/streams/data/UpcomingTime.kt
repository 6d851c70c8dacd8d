package co.bridador.streams.data

import co.bridador.streams.data.model.UpcomingEvent
import java.time.OffsetDateTime

/** Times of upcoming streams and premieres: the server's ISO-8601 stamps, read against the
 *  device clock corrected by the server's clock skew. */
object UpcomingTime {
    /** ISO-8601 with an offset or `Z` (e.g. `2026-01-05T18:00:00Z`) as epoch millis; null when
     *  absent or unreadable. */
    fun parseIsoMillis(iso: String?): Long? =
        iso?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }

    /** How far the server clock runs ahead of the device clock ([now]); 0 when unknown. */
    fun skewMillis(serverTime: String?, now: Long): Long = parseIsoMillis(serverTime)?.let { it - now } ?: 0L

    /** The event's start on the device clock. */
    fun startMillis(e: UpcomingEvent, skew: Long): Long? = parseIsoMillis(e.startAt)?.let { it - skew }

    /** Soonest first; events whose start doesn't parse go last. */
    fun ordered(events: List<UpcomingEvent>): List<UpcomingEvent> =
        events.sortedWith(compareBy(nullsLast()) { parseIsoMillis(it.startAt) })

    /** The state pill's text. */
    fun badge(e: UpcomingEvent): String = when {
        e.isPremiere -> "PREMIERE"
        e.state == "waiting" -> "STARTING SOON"
        else -> "UPCOMING"
    }

    /** A countdown of [left] millis as a clock ("1:05:05", "2d 3:04:05"); null once it has run out. */
    fun clock(left: Long): String? {
        if (left <= 0) return null
        val days = left / 86_400_000L
        val rest = clockLabel((left % 86_400_000L) / 1000.0)
        return if (days > 0) "${days}d $rest" else rest
    }

    /** The short countdown chip for [left] millis: "in 3d", "in 5h", "in 12m", or "Soon". */
    fun chip(left: Long): String = when {
        left >= 86_400_000L -> "in ${left / 86_400_000L}d"
        left >= 3_600_000L -> "in ${left / 3_600_000L}h"
        left >= 60_000L -> "in ${left / 60_000L}m"
        else -> "Soon"
    }
}
