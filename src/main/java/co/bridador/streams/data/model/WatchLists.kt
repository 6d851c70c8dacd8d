package co.bridador.streams.data.model

object WatchLists {
    /** Name of the default watch list. */
    const val DEFAULT_NAME = "Watch Later"

    /** Max watch-list name length. */
    const val MAX_NAME = 80

    /** Display order: the default list first (found by [WatchList.isDefault], falling back to
     *  the lowest id), then the remaining lists in their given order. */
    fun ordered(lists: List<WatchList>): List<WatchList> {
        // Returned as is; minBy below would throw on an empty list.
        if (lists.isEmpty()) return lists
        val defaultList = lists.firstOrNull { it.isDefault() } ?: lists.minBy { it.id }
        // Entries sharing the default's id are all dropped, leaving one.
        return listOf(defaultList) + lists.filter { it.id != defaultList.id }
    }

    /**
     * Validates a watch-list name, returning the error message to show or null when it's OK.
     */
    fun validateName(raw: String): String? {
        // Trimmed first: whitespace-only names fail, and padding doesn't count toward MAX_NAME.
        val n = raw.trim()
        return when {
            n.isEmpty() -> "Give the list a name."
            n.length > MAX_NAME -> "Names can be up to $MAX_NAME characters."
            else -> null
        }
    }
}
