package co.bridador.streams.data.repo

import co.bridador.streams.data.model.EndScreenItem
import co.bridador.streams.data.model.EndScreenLimits
import co.bridador.streams.data.model.EndScreenRow
import co.bridador.streams.data.model.MediaState

/** Pure Studio logic: labels, filter sets and validations. */
object StudioLogic {

    // ─── Library ────────────────────────────────────────────────────────────
    val FILTERS = listOf(
        "all" to "All", "published" to "Published", "drafts" to "Drafts",
        "scheduled" to "Scheduled", "processing" to "Processing",
    )

    fun stateLabel(state: String): String = when (state) {
        "published" -> "Published"
        "scheduled" -> "Scheduled"
        "processing" -> "Processing"
        else -> "Draft"
    }

    /** The status line for a video: quality and captions, or the processing
     *  notice while the upload is still being processed. */
    fun mediaLine(m: MediaState, processing: Boolean): String {
        // While processing, the quality and caption states are not shown at all.
        if (processing) return "Processing upload…"
        val parts = mutableListOf<String>()
        // A null hls state reads as pending, the same as running or queued.
        parts += when (m.hls) {
            "done" -> "Quality ✓"; "running", "queued", null -> "Quality pending"
            "failed" -> "Quality failed"; else -> "Quality ${m.hls}"
        }
        // Known caption languages win over the captions status, so a failed status still shows "CC
        // EN/FR" if any languages exist.
        parts += when {
            m.captionLangs.isNotEmpty() -> "CC " + m.captionLangs.joinToString("/") { it.uppercase() }
            m.captions == "done" -> "No speech"; m.captions == "failed" -> "CC failed"
            m.captions == "skipped" -> "CC skipped"; else -> "CC pending"
        }
        return parts.joinToString(" · ")
    }

    // ─── Tags ───────────────────────────────────────────────────────────────
    /**
     * Split the comma-separated tag field: trim each piece, collapse
     * whitespace runs to single spaces, drop empties and case-insensitive
     * duplicates.
     */
    fun parseTags(text: String): List<String> {
        val out = mutableListOf<String>()
        for (raw in text.split(',')) {
            // An all-blank piece becomes "" here and is dropped below; of case-insensitive
            // duplicates, the first spelling is kept.
            val t = raw.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
            if (t.isNotEmpty() && out.none { it.equals(t, ignoreCase = true) }) out += t
        }
        return out
    }

    /** Display form of a normalised tag list. */
    fun tagsText(tags: List<String>): String = tags.joinToString(", ")

    /** The tag count and per-tag length check. */
    fun tagsProblem(tags: List<String>, max: Int = 30, maxLen: Int = 40): String? = when {
        // The count is checked before lengths, and only the first problem is reported.
        tags.size > max -> "Up to $max tags."
        tags.any { it.length > maxLen } -> "Tags can be up to $maxLen characters."
        else -> null
    }

    // ─── Clips ──────────────────────────────────────────────────────────────
    /** Seconds for the wire: two decimals at most, plain digits. */
    fun secondsParam(s: Double): String {
        // Truncates rather than rounds, and negatives become 0: 12.5 gives "12.5", 7.0 gives "7".
        val c = (maxOf(0.0, s) * 100).toLong()
        val whole = c / 100; val frac = c % 100
        return if (frac == 0L) "$whole" else "$whole." + frac.toString().padStart(2, '0').trimEnd('0')
    }

    /** m:ss for the chooser, h:mm:ss once past an hour. */
    fun clock(seconds: Double): String {
        // Fractions are dropped: 65.9 gives "1:05", 3725 gives "1:02:05".
        val s = maxOf(0.0, seconds).toLong()
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
               else "$m:${sec.toString().padStart(2, '0')}"
    }

    /** Frame times across the span for the scrubber, 8 by default. */
    fun frameTimes(length: Double, n: Int = 8): List<Double> {
        // One frame, at the midpoint: the n-wide span would degenerate to the
        // start of the video.
        if (length <= 0 || n <= 0) return listOf(0.0)
        if (n == 1) return listOf(length / 2)
        // Frames span 5% to 95% of the length, truncated to tenths: length 100 with n 8 gives 5.0,
        // 17.8, 30.7, … 95.0.
        val a = length * 0.05; val b = length * 0.95
        return (0 until n).map { i -> (10 * ((b - a) * i / (n - 1) + a)).toLong() / 10.0 }
    }

    // ─── Schedule ───────────────────────────────────────────────────────────
    /** Build the UTC instant the schedule picker means, from the picked date,
     *  hour, minute and device offset. */
    fun localToUtcMillis(dateUtcMidnightMillis: Long, hour: Int, minute: Int, offsetMinutes: Int): Long {
        // The offset is minutes east of UTC. The result may fall outside 0..1439 and roll into the
        // adjacent UTC day: 00:30 at +60 is 23:30 the previous day.
        val minutesOfDay = hour * 60L + minute - offsetMinutes
        return dateUtcMidnightMillis + minutesOfDay * 60_000
    }

    /** ISO-8601 UTC for the schedule PATCH. */
    fun isoUtc(epochMillis: Long): String {
        // floorDiv keeps instants before 1970 on the right second and day.
        val s = Math.floorDiv(epochMillis, 1000L)
        val secOfDay = ((s % 86400) + 86400) % 86400
        // Civil date from days since the epoch.
        val z = Math.floorDiv(s, 86400L) + 719468
        // Days are counted from 0000-03-01 in 400-year eras of 146097 days, so the leap day falls
        // at the end of each counted year.
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        var y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
        val m = (if (mp < 10) mp + 3 else mp - 9).toInt()
        // January and February belong to the following calendar year in the March-based count.
        if (m <= 2) y += 1
        fun two(v: Long) = v.toString().padStart(2, '0')
        return "${y.toString().padStart(4, '0')}-${two(m.toLong())}-${two(d.toLong())}T" +
            "${two(secOfDay / 3600)}:${two(secOfDay % 3600 / 60)}:${two(secOfDay % 60)}Z"
    }

    // ─── Transparency options ───────────────────────────────────────────────
    val AI_CHOICES = listOf(
        Triple("none", "No AI", "Made without generative AI."),
        Triple("generated", "AI-generated", "Images, sound or voices were made with AI."),
        Triple("edited", "AI-edited or altered", "Real footage or sound changed with AI."),
    )

    // ─── End screens ────────────────────────────────────────────────────────
    val KIND_LABELS = linkedMapOf(
        "video" to "Video", "playlist" to "Playlist", "subscribe" to "Subscribe", "best" to "Best for viewer",
    )

    private fun eleName(kind: String) = KIND_LABELS[kind]?.lowercase()

    /** Whether an element of this kind points at a video or playlist. */
    fun needsTarget(kind: String) = kind == "video" || kind == "playlist"

    /** The kind a fresh element defaults to — the first of subscribe, best,
     *  video not already in use. */
    fun nextKind(rows: List<EndScreenRow>): String {
        val used = rows.map { it.kind }.toSet()
        // Once all three kinds are used, "video" is the fallback, since video elements may repeat
        // with different targets.
        return listOf("subscribe", "best", "video").firstOrNull { it !in used } ?: "video"
    }

    /** End-screen form validation; [videoId] is the video the end screen is on. */
    fun endScreenProblem(
        rows: List<EndScreenRow>,
        limits: EndScreenLimits,
        length: Double,
        videoId: Int? = null,
    ): String? {
        if (rows.size > limits.maxElements)
            return "An end screen can have up to ${limits.maxElements} elements."
        // A length of 0 or less skips this check.
        if (rows.isNotEmpty() && length > 0 && length < limits.minVideoSeconds)
            return "End screens need a video of at least ${limits.minVideoSeconds.toInt()} seconds."
        val seen = mutableSetOf<String>()
        for (r in rows) {
            if (r.kind !in KIND_LABELS) return "Unknown element type."
            if (r.offset < limits.minOffset || r.offset > limits.maxOffset)
                return "Elements show for the last ${limits.minOffset.toInt()} to ${limits.maxOffset.toInt()} seconds."
            if (needsTarget(r.kind) && r.targetId == null)
                return if (r.kind == "video") "Pick a video for each video element." else "Pick a playlist for each playlist element."
            // Rows without a target have already returned, so a null videoId never matches here.
            if (r.kind == "video" && r.targetId == videoId)
                return "An end screen can't point to the video it is on."
            // Targeted kinds are keyed by target, so the same video twice is a duplicate;
            // subscribe and best may appear once each.
            val key = if (needsTarget(r.kind)) "${r.kind}:${r.targetId}" else r.kind
            if (!seen.add(key))
                return if (needsTarget(r.kind)) "Each element must be different."
                       else "Only one ${eleName(r.kind)} element."
        }
        return null
    }

    /** The elements the viewer sees right now: ones whose offset covers the
     *  time left, in position order, at most 4 on screen. */
    fun visibleEndScreen(
        items: List<EndScreenItem>,
        positionSec: Double,
        durationSec: Double,
    ): List<EndScreenItem> {
        if (items.isEmpty() || durationSec <= 0) return emptyList()
        val left = durationSec - positionSec
        // The 0.05 s slack shows an element slightly early: offset 20 on a 300 s video appears
        // from 279.95 s.
        return items.filter { left <= it.offset + 0.05 }
            .sortedBy { it.position }
            .take(4)
    }
}
