package co.bridador.streams.data

/** Recent searches: newest first, deduped case-insensitively (picking an old one re-promotes it), capped at 10. */
object RecentSearches {
    const val MAX = 10

    fun add(list: List<String>, query: String): List<String> {
        val q = SearchLogic.normalize(query)
        if (q.isEmpty()) return list
        // The new entry keeps its normalized casing and replaces any older spelling; the list
        // never grows past MAX.
        return (listOf(q) + list.filterNot { it.equals(q, ignoreCase = true) }).take(MAX)
    }

    fun remove(list: List<String>, query: String): List<String> =
        list.filterNot { it.equals(query, ignoreCase = true) }
}
