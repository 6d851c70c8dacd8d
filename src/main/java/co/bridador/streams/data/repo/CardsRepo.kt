package co.bridador.streams.data.repo

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.api.CardsApi
import co.bridador.streams.data.model.CardState

/**
 * Action-card data path for the home feed.
 *
 * Remote calls here probe whether the [CardsApi] routes exist: a successful
 * card lookup marks the API as supported, and a missing route marks it as
 * unsupported so later lookups stop asking. An unsupported subscribe falls
 * back to the locally tracked follow.
 * Quick-save needs no card route: it appends to the first watch list.
 */
class CardsRepo(
    private val api: CardsApi,
    private val repo: SleeplessRepository,
) {
    /**
     * Null means not yet probed. Once false it is never reset, because state() then returns before
     * reaching the API.
     */
    @Volatile
    private var supported: Boolean? = null

    /** Live lookup for one card; null when the route is unsupported or the call failed. */
    suspend fun state(kind: String, id: Int): CardState? {
        if (supported == false) return null
        val result = runCatching { if (kind == "stream") api.stream(id) else api.video(id) }
        if (result.isSuccess) supported = true
        return result.getOrNull().also {
            // Only a missing route sets the flag to false; other failures return null but leave it
            // unchanged, so later calls retry.
            result.exceptionOrNull()?.let { t -> if (ApiErrors.isRouteMissing(t)) supported = false }
        }
    }

    /** Like/unlike a content card. Errors propagate to the caller. */
    suspend fun setLiked(kind: String, id: Int, on: Boolean): co.bridador.streams.data.model.CardLikeResult =
        if (kind == "stream") api.likeStream(id, on) else api.likeVideo(id, on)

    /**
     * Follow/unfollow a channel. A missing endpoint degrades to the local
     * tracker instead of erroring.
     */
    suspend fun setSubscribed(channelId: Int, on: Boolean) {
        if (supported == false) {
            repo.setSubscribed(channelId, on)
            return
        }
        // A missing route here falls back locally without updating the flag; any other failure is
        // rethrown.
        runCatching { api.subscribe(channelId, on) }
            .onSuccess { return }
            .onFailure { t ->
                if (ApiErrors.isRouteMissing(t)) repo.setSubscribed(channelId, on) else throw t
            }
    }

    /** Quick-save targets the first watch list, creating "Watch Later" when
     *  the user has none, and returns the list name. */
    suspend fun quickSave(videoId: Int): String {
        // A list is created only when none exist; a null from creation becomes an error.
        val list = repo.watchLists().firstOrNull()
            ?: repo.createWatchList("Watch Later")
            ?: throw IllegalStateException("Couldn't create a Watch Later list.")
        repo.addToWatchList(list.id, videoId)
        return list.name
    }
}
