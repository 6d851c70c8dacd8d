package co.bridador.streams.data

/** How the quality menu labels and orders the renditions an HLS variant playlist offers. */
object Qualities {
    /** The Data saver cap. */
    const val DATA_SAVER_CAP = 480

    /** A rendition's menu label, e.g. 1080 becomes "1080p". */
    fun label(height: Int): String = "${height}p"

    /** Turns a saved "1080p" back into 1080; anything unreadable becomes null (so Auto). */
    fun parse(label: String): Int? {
        // Case and surrounding spaces are ignored, and the suffix is optional: " 720P " and "720"
        // both give 720.
        val s = label.trim().lowercase()
        // Zero or negative heights such as "0p" return null, as does a bare "p".
        return s.removeSuffix("p").toIntOrNull()?.takeIf { it > 0 }
    }

    /** The menu's renditions, highest first, without duplicates or non-positive heights. */
    fun menu(heights: Collection<Int>): List<Int> =
        heights.filter { it > 0 }.distinct().sortedDescending()

    /** The Auto row: plain when nothing's playing, named once a rendition is live. */
    fun autoLabel(currentHeight: Int?): String =
        if (currentHeight != null && currentHeight > 0) "Auto (${label(currentHeight)})" else "Auto"
}
