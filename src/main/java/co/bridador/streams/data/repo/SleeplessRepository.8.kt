package co.bridador.streams.data.repo

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.RecentSearches
import co.bridador.streams.data.SearchLogic
import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.chat.LiveChat
import co.bridador.streams.data.model.ChatInfo
import co.bridador.streams.data.model.SearchResults
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class SleeplessRepository(
    private val session: SessionStore,
    private val api: SleeplessApi,
) {
    @Volatile
    var historySupported: Boolean? = null
        private set

    // --- Live chat ----------------------------------------------------------

    /**
     * The chat for a stream; each BOSH body is posted through the API to the stream's BOSH path
     * from [ChatInfo].
     */
    fun liveChat(info: ChatInfo): LiveChat =
        LiveChat(info, { body: String -> api.boshPost(info.boshPath, body) })

    // --- Search --------------------------------------------------------------

    /**
     * Search videos + channels. When the search route is missing we fall back to the feed and
     * the `channels` endpoint, filtered client-side.
     */
    suspend fun search(query: String): SearchResults {
        val q = SearchLogic.normalize(query)
        // Queries shorter than two characters after normalizing return empty results with no
        // network call.
        if (q.length < 2) return SearchResults()
        // Only a missing search route falls back; any other error is rethrown to the caller.
        val raw = runCatching { api.search(q) }.getOrElse { error ->
            if (!ApiErrors.isRouteMissing(error)) throw error
            // Fallback: browse the feed + a channel grab, filter client-side. Best-effort feed —
            // a feed failure mustn't fail a fallback.
            val feed = runCatching { api.feed() }.getOrNull()
            // Unlike the feed, a failure fetching channels is not caught, so it fails the whole
            // search.
            val channels = api.channels(q)
            SearchLogic.fallback(q, channels, feed)
        }
        // Apply the on-device blocklist to both paths.
        val b = blocks()
        // Blocked videos and channels are removed here, so they are dropped whichever path
        // produced the results.
        return raw.copy(videos = b.videos(raw.videos), channels = b.channels(raw.channels))
    }

    // --- Recent searches (device-local) --------------------------------------

    val recentSearches: Flow<List<String>>
        get() = session.recentSearches

    /**
     * Reads the current list once, then stores the updated list.
     */
    suspend fun rememberSearch(q: String) =
        session.setRecentSearches(RecentSearches.add(session.recentSearches.first(), q))

    suspend fun forgetSearch(q: String) =
        session.setRecentSearches(RecentSearches.remove(session.recentSearches.first(), q))

    suspend fun clearSearches() = session.setRecentSearches(emptyList())

}
