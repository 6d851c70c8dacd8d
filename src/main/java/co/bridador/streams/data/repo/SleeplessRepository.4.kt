package co.bridador.streams.data.repo

import co.bridador.streams.data.Moderation
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.api.UploadFile
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.CommunityInfo
import co.bridador.streams.data.model.LatestApp
import co.bridador.streams.data.model.NotificationItem
import co.bridador.streams.data.model.Playlist
import co.bridador.streams.data.model.PlaylistDetail
import co.bridador.streams.data.model.PushRegisterRequest
import co.bridador.streams.data.model.SimpleResult
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.model.WatchList
import co.bridador.streams.data.model.WatchListAddRequest
import co.bridador.streams.data.model.WatchListDetail
import co.bridador.streams.data.model.WatchListMutation
import co.bridador.streams.data.model.WatchListNameRequest
import co.bridador.streams.data.model.WatchLists

// Repository calls for channels, push registration, uploads, watch lists, playlists and the
// community info, with the community result cached after the first load.
class SleeplessRepository(
    private val api: SleeplessApi,
) {

    suspend fun myChannels(): List<Channel> = api.myChannels()

    // Channel management

    /**
     * Update a channel with the given fields.
     *
     * @param id       the channel id being edited.
     * @param fields   the values to send, keyed by field name.
     */
    suspend fun updateChannel(id: Int, fields: Map<String, String>): SimpleResult =
        api.updateChannel(id, fields)

    // Notifications + push

    /** The user's notifications. */
    suspend fun notifications(): List<NotificationItem> = api.notifications()

    /**
     * Register this device's push token with the backend.
     *
     * @param pushToken  the push registration token.
     * @param platform   the device platform.
     */
    suspend fun registerPush(pushToken: String, platform: String): SimpleResult =
        api.registerPush(PushRegisterRequest(pushToken = pushToken, platform = platform))

    /**
     * Unregister this device's push token; the platform is sent empty.
     *
     * @param pushToken  the push token to remove.
     */
    suspend fun unregisterPush(pushToken: String): SimpleResult =
        api.unregisterPush(PushRegisterRequest(pushToken = pushToken, platform = ""))

    // Latest app version

    /** The newest app release the backend knows about. */
    suspend fun latestApp(): LatestApp = api.latestApp()

    // Upload

    /**
     * Upload a video with its metadata and video file.
     *
     * @param channelId    the target channel id.
     * @param title        the video title.
     * @param description  the video description (may be empty).
     * @param file         the picked video part.
     * @param aiDisclosure the AI-disclosure choice. Defaults to `none`.
     */
    suspend fun upload(
        channelId: Int,
        title: String,
        description: String,
        file: UploadFile,
        aiDisclosure: String = "none",
    ): Video = api.upload(channelId, title, description, file, aiDisclosure)

    // Watch lists

    /** The user's watch lists, in the order given by [WatchLists.ordered]. */
    suspend fun watchLists(): List<WatchList> {
        val response = api.watchLists()
        // Ordering happens here rather than by the backend, so callers always get the
        // WatchLists.ordered order.
        return WatchLists.ordered(response.lists)
    }

    /** Create a new watch list with the trimmed name. Returns the created list. */
    suspend fun createWatchList(name: String): WatchList =
        api.createWatchList(WatchListNameRequest(name.trim())).list

    /** Rename a watch list to the trimmed name. */
    suspend fun renameWatchList(id: Int, name: String) {
        // Trimming means a name of only spaces is sent as an empty string. The response is
        // discarded, so a failed rename only shows up if the call throws.
        api.renameWatchList(id, WatchListNameRequest(name.trim()))
    }

    /** Delete a watch list. */
    suspend fun deleteWatchList(id: Int): SimpleResult = api.deleteWatchList(id)

    /** A watch list with its videos. */
    suspend fun watchList(id: Int): WatchListDetail = api.watchList(id)

    /** Add [videoId] to watch list [listId]. */
    suspend fun addToWatchList(listId: Int, videoId: Int): WatchListMutation =
        api.addToWatchList(listId, WatchListAddRequest(videoId))

    /** Remove [videoId] from watch list [listId]. */
    suspend fun removeFromWatchList(listId: Int, videoId: Int): WatchListMutation =
        api.removeFromWatchList(listId, videoId)

    /** The ids of the watch lists that already contain [videoId]. */
    suspend fun videoWatchLists(videoId: Int): Set<Int> =
        api.videoWatchLists(videoId).listIds.toSet()

    // Playlists
    /**
     * The playlists a channel has created.
     */
    suspend fun channelPlaylists(channelId: Int): List<Playlist> =
        api.channelPlaylists(channelId).playlists

    /**
     * A playlist and its videos, filtered through the block set.
     */
    suspend fun playlist(id: Int): PlaylistDetail {
        // Only the video list is replaced; copy keeps the other fields of the detail as the
        // backend sent them.
        val detail = api.playlist(id)
        // Drop the videos the block set filters out.
        return detail.copy(videos = blocks().videos(detail.videos))
    }

    // Community info

    /**
     * The cached community info. A failed load is swallowed and replaced by
     * [Moderation.fallbackCommunity], which is then cached as well.
     */
    @Volatile private var communityCached: CommunityInfo? = null
    /**
     * Concurrent first callers can each miss the cache and fetch; whichever writes last is what
     * later calls see.
     */
    suspend fun community(): CommunityInfo {
        // Once any value is stored, every later call returns it without touching the network.
        communityCached?.let { return it }
        // A throw from either api.community() or Moderation.complete lands in the fallback; the
        // fallback itself is not passed through complete.
        val fetched = runCatching { Moderation.complete(api.community()) }
            .getOrElse { Moderation.fallbackCommunity() }
        // The fallback is stored too, so once a load fails this instance never calls
        // api.community() again and keeps serving the fallback.
        communityCached = fetched
        return fetched
    }

    /**
     * Pick a path off the community info and return it made absolute by [absolute].
     *
     * @param pick  selects the path off the community info, e.g. `{ it.guidelineChannel }`.
     */
    suspend fun communityUrl(pick: (CommunityInfo) -> String): String =
        absolute(pick(community()))
}
