package co.bridador.streams.data.repo

import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.Urls
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.model.CommunityInfo
import co.bridador.streams.data.model.ShortLikeResult
import co.bridador.streams.data.model.ShortsPage
import co.bridador.streams.data.model.SimpleResult
import co.bridador.streams.data.model.UpcomingEvent
import kotlinx.coroutines.flow.Flow

class SleeplessRepository(
    private val session: SessionStore,
    private val api: SleeplessApi,
) {
    /**
     * Null means not yet loaded; setBaseUrl clears it so data from the previous instance is not
     * reused. Volatile makes writes visible to coroutines running on other threads.
     */
    @Volatile private var communityCached: CommunityInfo? = null
    /**
     * Null means unknown for the current instance, distinct from false; it is reset together with
     * communityCached.
     */
    @Volatile private var termsOk: Boolean? = null

    /**
     * A null or blank thumbnail yields null rather than the bare base URL.
     */
    suspend fun upcomingThumbUrl(e: UpcomingEvent) = absolute(e.thumbnail)

    val captionsOn: Flow<Boolean> get() = session.captionsOn
    val captionsLang: Flow<String> get() = session.captionsLang
    suspend fun setCaptions(on: Boolean, lang: String) = session.setCaptions(on, lang)

    val alertsEnabled: Flow<Boolean> get() = session.alertsEnabled
    suspend fun setAlertsEnabled(v: Boolean) = session.setAlertsEnabled(v)
    // User-changeable instance URL; switching it drops the cached community info and terms state.
    suspend fun setBaseUrl(url: String) { communityCached = null; termsOk = null; session.setBaseUrl(url) }
    suspend fun baseUrl(): String = session.currentBaseUrl()

    // Playback defaults for the player.
    val autoplay: Flow<Boolean> get() = session.autoplay
    val dataSaver: Flow<Boolean> get() = session.dataSaver
    suspend fun setAutoplay(v: Boolean) = session.setAutoplay(v)
    suspend fun setDataSaver(v: Boolean) = session.setDataSaver(v)
    // Picture-in-picture on leave.
    val pipOnLeave: Flow<Boolean> get() = session.pipOnLeave
    suspend fun setPipOnLeave(v: Boolean) = session.setPipOnLeave(v)

    // Download quality/policy.
    val downloadQuality: Flow<Int> get() = session.downloadQuality
    val downloadWifiOnly: Flow<Boolean> get() = session.downloadWifiOnly
    suspend fun setDownloadQuality(v: Int) = session.setDownloadQuality(v)
    suspend fun setDownloadWifiOnly(v: Boolean) = session.setDownloadWifiOnly(v)

    suspend fun shorts(
        offset: Int,
        limit: Int = 10,
        first: Int? = null,
        excludeWatched: Boolean = false,
    ): ShortsPage {
        // Blocked owners are dropped after the fetch, so a page can hold fewer than limit items,
        // even none, while more pages remain.
        val p = api.shorts(offset, limit, first, excludeWatched)
        // Drops shorts whose owner is blocked.
        return p.copy(items = p.items.filterNot { blocks().hides(it.ownerId) })
    }

    /** One channel's short-form grid. Same block filter as the feed. */
    suspend fun channelShorts(
        channelId: Int,
        offset: Int = 0,
        limit: Int = 24,
        first: Int? = null,
    ): ShortsPage {
        // The blocked-owner filter can leave fewer than limit items here too.
        val p = api.channelShorts(channelId, offset, limit, first)
        return p.copy(items = p.items.filterNot { blocks().hides(it.ownerId) })
    }

    /** Like/unlike a short. */
    suspend fun setShortLiked(id: Int, liked: Boolean): ShortLikeResult =
        if (liked) api.likeShort(id) else api.unlikeShort(id)

    // Marks a short as viewed.
    suspend fun shortView(id: Int): SimpleResult = api.shortView(id)

    // Absolute media URLs on the current instance.
    suspend fun videoThumbUrl(videoId: Int) = absolute("api/mobile/v1/videos/$videoId/thumb")
    /**
     * Built from the base URL read at call time, so URLs obtained before setBaseUrl still point at
     * the old instance.
     */
    suspend fun videoMediaUrl(videoId: Int) = absolute("api/mobile/v1/videos/$videoId/media")
    suspend fun liveThumbUrl(channelId: Int) = absolute("api/mobile/v1/channels/$channelId/live-thumb")

    /** Makes an API-relative thumbnail/media path absolute (null/blank stays
     *  null) against the current instance base URL. */
    suspend fun absolute(path: String?): String? =
        if (path.isNullOrBlank()) null else Urls.resolve(session.currentBaseUrl(), path)
}
