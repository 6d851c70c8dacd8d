package co.bridador.streams.data

/**
 * Resume-position policy: where to start playback and how much of a watched fraction to draw.
 */
object Resume {
    const val MIN_SECONDS = 5.0
    const val TAIL_SECONDS = 15.0

    /** The playback start for a stored resume time, or null when there's nothing sensible to restore. */
    fun startSeconds(resume: Double?, length: Double): Double? {
        val t = resume ?: return null
        if (t.isNaN() || t < MIN_SECONDS) return null
        // Length 100: a resume at 86 returns null, 85 is kept; a length of 0 or less skips this
        // check.
        if (length > 0 && t > length - TAIL_SECONDS) return null
        return t
    }

    /** The watched fraction to draw on an episode row, or null when there's nothing worth drawing. */
    fun fraction(watched: Double?): Float? {
        val w = watched ?: return null
        if (w.isNaN() || w <= 0.0) return null
        // Values above 1 draw as full.
        return w.coerceAtMost(1.0).toFloat()
    }
}
