package co.bridador.streams.data.model

/**
 * hasMore starts true so an empty feed still loads.
 */
data class ShortsFeedState(
    val items: List<ShortVideo> = emptyList(),
    val nextOffset: Int = 0,
    val hasMore: Boolean = true,
) {
    /**
     * Merge [page] into the feed, dropping any shorts whose id is already loaded.
     * nextOffset takes the larger of what the page said and the current offset
     * plus the page size.
     */
    operator fun plus(page: ShortsPage): ShortsFeedState {
        val seen = items.mapTo(HashSet()) { it.id }
        // add returns false for an id already seen, so repeats inside the page itself are dropped
        // too.
        val fresh = page.items.filter { seen.add(it.id) }
        // nextOffset counts every page item, dropped repeats included: offset 10 plus a page of 5
        // saying 12 gives 15.
        return ShortsFeedState(
            items = items + fresh,
            nextOffset = maxOf(page.nextOffset, nextOffset + page.items.size),
            hasMore = page.hasMore,
        )
    }

    /** Replace the short with [id] by [change] applied to it; offset and hasMore stay. */
    fun update(id: Int, change: (ShortVideo) -> ShortVideo): ShortsFeedState =
        copy(items = items.map { if (it.id == id) change(it) else it })

    /** Set the subscribed flag on every short by [channelId]; offset and hasMore stay. */
    fun setSubscribed(channelId: Int, on: Boolean): ShortsFeedState =
        copy(items = items.map { if (it.channelId == channelId) it.copy(subscribed = on) else it })

    /** Should the pager request another page when it lands on [currentPage]? */
    fun shouldLoadMore(currentPage: Int, prefetch: Int = 3): Boolean =
        hasMore && currentPage >= items.size - prefetch
}
