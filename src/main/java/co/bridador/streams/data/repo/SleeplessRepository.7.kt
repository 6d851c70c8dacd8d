package co.bridador.streams.data.repo

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.BlockSet
import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.model.ChatInfo
import co.bridador.streams.data.model.ForYouPage
import co.bridador.streams.data.model.TrendingPage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class SleeplessRepository(
    private val session: SessionStore,
    private val api: SleeplessApi,
) {
    // Blocked accounts: the server-side blocks combined with the locally stored ones.
    private val _blocks = MutableStateFlow(BlockSet())
    @Volatile private var serverBlocks: BlockSet = BlockSet()

    /** Removes a block by id and/or username: on the server when an id is given and the
     *  route exists, then from the local blocks and the cached server blocks. */
    suspend fun unblock(userId: Int?, username: String?) {
        if (userId != null) {
            // A missing route is tolerated so the local unblock still happens; any other failure
            // propagates before local state changes.
            try { api.unblock(userId) } catch (t: Throwable) {
                if (!ApiErrors.isRouteMissing(t)) throw t
            }
        }
        // Username matching ignores case; a null username matches nothing here, so with both
        // arguments null no entry is removed.
        session.setLocalBlocks(session.localBlocks.first().filterNot {
            (userId != null && it.userId == userId)
                || it.username.equals(username, ignoreCase = true)
        })
        // The cached server set is pruned too, so the combined view drops the account without
        // refetching.
        serverBlocks = BlockSet(
            ids = serverBlocks.ids - setOfNotNull(userId),
            names = serverBlocks.names.filterNot { it.equals(username, ignoreCase = true) }.toSet(),
        )
        // Recomputed from both sources, so it reflects the local list just written.
        _blocks.value = serverBlocks + BlockSet.of(session.localBlocks.first())
    }

    /**
     * Trending page with blocked accounts filtered out. Returns null when the endpoint
     * isn't available.
     */
    suspend fun trending(offset: Int = 0, limit: Int = 30): TrendingPage? {
        val p = try {
            api.trending(offset, limit)
        } catch (t: Throwable) {
            if (ApiErrors.isRouteMissing(t)) return null else throw t
        }
        // Filtering happens after the fetch, so a page can hold fewer than limit videos.
        val bs = blocks()
        return p.copy(videos = bs.videos(p.videos))
    }

    /**
     * "For You" page with blocked accounts filtered out of its videos and its
     * "continue watching" strip. Returns null when the endpoint isn't available.
     */
    suspend fun forYou(offset: Int = 0, limit: Int = 20): ForYouPage? {
        val p = try {
            api.forYou(offset, limit)
        } catch (t: Throwable) {
            if (ApiErrors.isRouteMissing(t)) return null else throw t
        }
        val bs = blocks()
        return p.copy(videos = bs.videos(p.videos), continueWatching = bs.videos(p.continueWatching))
    }

    /** Per-channel chat info; null when the endpoint isn't available. */
    suspend fun chatInfo(channelId: Int): ChatInfo? = try {
        api.chatInfo(channelId)
    } catch (t: Throwable) {
        if (ApiErrors.isRouteMissing(t)) null else throw t
    }

}
