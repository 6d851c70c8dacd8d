/*
 * Maps routes and raw source strings onto fixed traffic-source keys, defaulting to "direct", and
 * formats analytics numbers for display, holding no state. All rounding uses one half-even helper.
 */
package co.bridador.streams.data.repo

import kotlin.math.abs
import kotlin.math.round

/**
 * Pure helpers for the analytics screen: range clamping, traffic-source mapping
 * and formatting of durations, percentages, day labels and axis maxima.
 */
object AnalyticsLogic {

    const val DEFAULT_DAYS = 28
    val RANGES = listOf(7, 28, 90)

    /**
     * Every key sourceForRoute returns is here; foryou, external and embed arrive only via
     * cleanSource.
     */
    private val SOURCES =
        setOf(
            "home",
            "foryou",
            "trending",
            "subscriptions",
            "search",
            "channel",
            "playlist",
            "shorts",
            "related",
            "library",
            "browse",
            "notification",
            "internal",
            "external",
            "embed",
            "direct",
        )

    private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

    /** Round to the nearest integer, ties to even. */
    private fun roundToLong(x: Double): Long = round(x).toLong()

    fun clampDays(days: Int): Int = days.coerceIn(1, 365)

    /**
     * Lowercases first, so "Search" passes; null or unlisted values become "direct".
     */
    fun cleanSource(src: String?): String = src?.lowercase()?.takeIf { it in SOURCES } ?: "direct"

    fun sourceForRoute(previousRoute: String?, fromPlaylist: Boolean = false): String {
        if (fromPlaylist) return "playlist"
        // Only the first path segment counts, with any query cut off: "channel/abc?x=1" gives
        // "channel".
        val seg = previousRoute?.substringBefore('/')?.substringBefore('?') ?: return "direct"
        return when (seg) {
            "home" -> "home"
            "trending" -> "trending"
            "subscriptions" -> "subscriptions"
            "search" -> "search"
            "channel", "streamer" -> "channel"
            "playlist" -> "playlist"
            "shorts" -> "shorts"
            "library", "history", "watchlater" -> "library"
            "topic", "upcoming" -> "browse"
            "notifications" -> "notification"
            "watch" -> "related"
            "post" -> "channel"
            "upload", "settings", "analytics" -> "internal"
            else -> "direct"
        }
    }

    /**
     * 150 s gives "2 min" because 2.5 rounds to even, 5400 s gives "1.5 h", and from 100 h up only
     * whole hours show.
     */
    fun hours(seconds: Double): String = when {
        seconds < 3600.0 -> "${roundToLong(seconds / 60)} min"
        seconds / 3600.0 >= 100.0 -> "${roundToLong(seconds / 3600.0)} h"
        else -> "${oneDecimal(seconds / 3600.0)} h"
    }

    fun clock(seconds: Double?): String {
        if (seconds == null || seconds.isNaN()) return "—"
        // Negatives clamp to zero; 3725 s gives "1:02:05" and 65 s gives "1:05".
        val s = roundToLong(seconds).coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        val ss = sec.toString().padStart(2, '0')
        return if (h > 0) "$h:${m.toString().padStart(2, '0')}:$ss" else "$m:$ss"
    }

    /**
     * Prints p as given, so callers pass percentage points: 0.5 yields "0.5%".
     */
    fun percent(p: Double?): String = if (p == null) "—" else "${oneDecimal(p)}%"

    /**
     * Rounds once at tenths and drops a zero tenth: 3.0 gives "3", and 2.25 gives "2.2" because
     * 22.5 rounds to even. The sign is kept apart, so -0.3 gives "-0.3".
     */
    fun oneDecimal(x: Double): String {
        val t = roundToLong(x * 10)
        // Division and remainder truncate toward zero, so t = -25 gives -2 and -5 before abs.
        val whole = abs(t / 10)
        val frac = abs(t % 10)
        val sign = if (t < 0) "-" else ""
        return if (frac == 0L) "$sign$whole" else "$sign$whole.$frac"
    }

    fun dayLabel(day: String): String {
        // Uses the first ten characters as year-month-day: month 03 and day 07 give "Mar 7";
        // non-numeric parts return the input.
        val parts = day.take(10).split('-')
        val m = parts.getOrNull(1)?.toIntOrNull() ?: return day
        val d = parts.getOrNull(2)?.toIntOrNull() ?: return day
        val mon = MONTHS.getOrNull(m - 1) ?: "?"
        return "$mon $d"
    }

    /**
     * Uses a typographic minus: 3 gained and 1 lost give "+3 −1".
     */
    fun delta(gained: Int, lost: Int): String? =
        if (gained == 0 && lost == 0) null else "+$gained −$lost"

    /**
     * A round max for axis scaling.
     */
    fun niceMax(max: Double): Double {
        // Zero, negative and NaN give 1.0 so the axis keeps a span.
        if (max <= 0.0 || max.isNaN()) return 1.0
        var pow = 1.0
        while (pow * 10 <= max) pow *= 10
        while (pow > max && pow > 1.0) pow /= 10
        val mult = listOf(1.0, 2.0, 5.0, 10.0)
        // Returns the first of 1, 2, 5 or 10 times pow that covers max: 37 returns 50, and 0.3
        // returns 1.
        for (m in mult) if (pow * m >= max) return pow * m
        return pow * 10
    }
}
