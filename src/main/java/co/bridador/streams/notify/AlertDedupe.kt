package co.bridador.streams.notify

/**
 * Pure, dependency-free helpers for the alerts dedupe set. New notification ids
 * are appended to the remembered set and capped at [CAP], trimming the oldest
 * (front) first.
 */
object AlertDedupe {
    /** Maximum number of remembered ids (oldest trimmed first). */
    const val CAP = 200

    /** Parses a comma-separated id list, skipping blanks and non-numbers. Empty/null → empty set. */
    fun parse(raw: String?): Set<Int> =
        (raw ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }.toCollection(LinkedHashSet())

    /**
     * Appends [id] (most recent position), de-duplicating it and capping the set at
     * [CAP] by trimming the oldest ids from the front, and returns the
     * comma-separated wire form.
     */
    fun remember(current: Set<Int>, id: Int): String {
        // Removing the id first moves a repeated id to the newest end, so it is trimmed last
        // rather than at its old position.
        val next = (current - id).toMutableList().apply { add(id) }
        // This keeps the last CAP entries. With 200 remembered ids plus a new one, the oldest id
        // is dropped.
        return next.takeLast(CAP).joinToString(",")
    }
}
