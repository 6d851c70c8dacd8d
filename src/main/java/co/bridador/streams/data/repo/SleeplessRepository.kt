package co.bridador.streams.data.repo

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.BlockSet
import co.bridador.streams.data.LocalBlock
import co.bridador.streams.data.Moderation
import co.bridador.streams.data.ProgressPolicy
import co.bridador.streams.data.RecentSearches
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.SearchLogic
import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.Urls
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.api.UploadFile
import co.bridador.streams.data.chat.LiveChat
import co.bridador.streams.data.model.AvatarResult
import co.bridador.streams.data.model.BlockedUser
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.ChatInfo
import co.bridador.streams.data.model.Comment
import co.bridador.streams.data.model.CommentRequest
import co.bridador.streams.data.model.CommunityInfo
import co.bridador.streams.data.model.Directory
import co.bridador.streams.data.model.Feed
import co.bridador.streams.data.model.ForYouPage
import co.bridador.streams.data.model.HistoryPage
import co.bridador.streams.data.model.HistoryPauseRequest
import co.bridador.streams.data.model.LatestApp
import co.bridador.streams.data.model.LoginRequest
import co.bridador.streams.data.model.NotificationItem
import co.bridador.streams.data.model.Over18Request
import co.bridador.streams.data.model.Playlist
import co.bridador.streams.data.model.PlaylistDetail
import co.bridador.streams.data.model.PushRegisterRequest
import co.bridador.streams.data.model.QrApproveRequest
import co.bridador.streams.data.model.ReminderResult
import co.bridador.streams.data.model.ReportRequest
import co.bridador.streams.data.model.ReportResponse
import co.bridador.streams.data.model.SearchResults
import co.bridador.streams.data.model.ShortLikeResult
import co.bridador.streams.data.model.ShortsPage
import co.bridador.streams.data.model.SimpleResult
import co.bridador.streams.data.model.Streamer
import co.bridador.streams.data.model.TermsAcceptRequest
import co.bridador.streams.data.model.Topic
import co.bridador.streams.data.model.TrendingPage
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.model.User
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.model.WatchList
import co.bridador.streams.data.model.WatchListAddRequest
import co.bridador.streams.data.model.WatchListDetail
import co.bridador.streams.data.model.WatchListMutation
import co.bridador.streams.data.model.WatchListNameRequest
import co.bridador.streams.data.model.WatchLists
import co.bridador.streams.platform.epochMillis
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class SleeplessRepository(private val session: SessionStore, private val api: SleeplessApi) {

    private var dirAt: Long = 0L
    private var dirCached: Directory? = null
    @Volatile private var localLoaded: Boolean = false
    @Volatile private var over18Cached: Boolean? = null
    @Volatile private var meCached: User? = null

    // Sub-repositories, created on first use
    val posts: CommunityPostsRepo by lazy { CommunityPostsRepo(api.posts, this) }
    val analytics: AnalyticsRepo by lazy { AnalyticsRepo(api.analytics) }
    val studio: StudioRepo by lazy { StudioRepo(api.studio, this) }
    val cards: CardsRepo by lazy { CardsRepo(api.cards, this) }

    // `_blocks` is the single reactive block set the hard filters read, merged
    // from the server half (`serverBlocks`) and the client's local blocks.
    private val _blocks = MutableStateFlow(BlockSet())
    val blockSet: StateFlow<BlockSet> = _blocks.asStateFlow()
    @Volatile private var serverBlocks: BlockSet = BlockSet()

    val tokenFlow: Flow<String?> get() = session.token

    // sessions
    suspend fun login(email: String, password: String): User {
        val res = api.login(LoginRequest(email, password))
        session.save(res.token)
        return res.user
    }

    suspend fun logout() {
        runCatching { api.logout() } // the local session is cleared even if this call fails
        session.clear()
        over18Cached = null
        meCached = null
        termsOk = null
        serverBlocks = BlockSet()
        _blocks.value = BlockSet()
        localLoaded = false
    }

    suspend fun me(): User = api.me().also { over18Cached = it.over18; meCached = it }
    suspend fun myId(): Int? = meCached?.id ?: runCatching { me().id }.getOrNull()

    // 18+ gate. Defaults to false when the current user can't be fetched.
    suspend fun isOver18(): Boolean = over18Cached ?: (runCatching { me().over18 }.getOrDefault(false))
    suspend fun setOver18(v: Boolean) {
        api.setOver18(Over18Request(v))
        over18Cached = v
    }

    // QR login. A signed-in client approves a code; loginWithQr exchanges that code
    // for a session token.
    suspend fun approveQrLogin(code: String): SimpleResult = api.approveQrLogin(QrApproveRequest(code))
    // A non-blank `host` retargets the backend before the code is exchanged.
    suspend fun loginWithQr(code: String, host: String?): User {
        if (!host.isNullOrBlank()) setBaseUrl(host)
        val res = api.qrLogin(QrApproveRequest(code))
        session.save(res.token)
        over18Cached = res.user.over18
        return res.user
    }

    /** The recent feed, with blocked items removed. */
    suspend fun feed(): Feed {
        val feed = api.feed()
        val blocks = blocks()
        // Only recent is replaced, taken from feed.recent after filtering; other fields stay as
        // fetched.
        return feed.copy(
            recent = blocks.videos(feed.recent)
        )
    }
    /**
     * Subscription feed, filtered the same way as feed().
     */
    suspend fun subscriptions(): Feed {
        val feed = api.subscriptions()
        val blocks = blocks()
        return feed.copy(recent = blocks.videos(feed.recent))
    }

    /** Channel directory, with blocked channels removed. */
    suspend fun channels(query: String? = null): List<Channel> = blocks().channels(api.channels(query))

    /**
     * These lookups skip block filtering, unlike the list calls around them.
     */
    suspend fun channel(id: Int): Channel = api.channel(id)

    suspend fun channelVideos(id: Int): List<Video> = api.channelVideos(id)

    /**
     * The flag picks the endpoint; the api result is returned unchanged.
     */
    suspend fun setSubscribed(id: Int, subscribed: Boolean): SimpleResult =
        if (subscribed) api.subscribe(id) else api.unsubscribe(id)

    suspend fun video(id: Int): Video = api.video(id)

    /** Related videos, blocked items removed. */
    suspend fun related(id: Int): List<Video> = blocks().videos(api.related(id))

    /** Comments, blocked items removed. */
    suspend fun comments(id: Int): List<Comment> = blocks().comments(api.comments(id))

    suspend fun addComment(id: Int, text: String): Comment = api.addComment(id, CommentRequest(text))

    /** Build the directory from the public + account channel data, cached for a minute unless forced. */
    suspend fun directory(force: Boolean): Directory {
        val now = epochMillis()
        // The cached directory is reused when under 60 seconds old, unless force is set.
        dirCached?.takeIf { !force && now - dirAt < 60_000 }?.let { return it }

        val chans = channels()
        // A failed public lookup becomes an empty map, so the directory still builds from the
        // account channels alone.
        val ci = runCatching { api.publicChannels().results }.getOrDefault(emptyList()).associateBy { it.id }
        val topicNames = runCatching { api.publicTopics().results }.getOrDefault(emptyList())
            .associate { it.id to it.name }
        val chanById = chans.associateBy { it.id }

        val allVideos = runCatching { api.publicVideos().results }.getOrDefault(emptyList())
            .filter { chanById.containsKey(it.channelID) }
        val sortedChannels = chans.sortedWith(DirectoryChannelThenByName(DirectoryChannelLiveComparator()))
            .map { it.copy(image = absolute(it.image) ?: it.image) }

        val byTopic = mutableMapOf<Int, Pair<MutableList<Channel>, MutableList<Video>>>()
        // Channels with no public record or no topic are left out of every topic.
        sortedChannels.forEach { c -> ci[c.id]?.topic?.let { byTopic.getOrPut(it) { mutableListOf<Channel>() to mutableListOf<Video>() }.first.add(c) } }
        // Sorting before grouping keeps each topic's videos newest first.
        allVideos.sortedWith(DirectoryVideoDateComparator()).forEach { v ->
            v.topic?.let {
                byTopic.getOrPut(it) { mutableListOf<Channel>() to mutableListOf<Video>() }.second.add(
                    Video(v.id, v.channelID, chanById[v.channelID]?.name, v.videoName, views = v.views,
                        length = v.length, uploadDate = v.videoDate,
                        ageRestricted = chanById[v.channelID]?.ageRestricted ?: false, ownerId = v.owningUser)
                )
            }
        }
        // Topics whose id has no known name are dropped.
        val topics = byTopic.mapNotNull { (id, p) ->
            topicNames[id]?.let { Topic(id, it, p.first, p.second) }
        }.sortedWith(DirectoryTopicNameComparator())

        // Channels with no owner id are left out, so the non-null assertion holds.
        val owners = sortedChannels.filter { it.ownerId != null }.groupBy { it.ownerId!! }
        val creators = owners.map { (ownerId, chansForOwner) ->
            val ownerInfo = chansForOwner.firstNotNullOfOrNull { ci[it.id] }
            val name = chansForOwner.first().ownerName ?: ownerInfo?.owningUsername ?: "Streamer"
            val img = ownerInfo?.owningUserImage?.takeIf { it.isNotBlank() }
                ?.let { absolute("images/$it") }
            Streamer(ownerId, name, img, chansForOwner)
        }.sortedWith(DirectoryStreamerThenByName(DirectoryStreamerLiveComparator()))

        val d = Directory(sortedChannels, topics, creators)
        // The timestamp is taken before the fetches, so the cache minute also counts the build
        // time.
        dirCached = d; dirAt = now
        return d
    }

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
        api.registerPush(PushRegisterRequest(token = pushToken, platform = platform))

    /**
     * Unregister this device's push token; the platform is sent empty.
     *
     * @param pushToken  the push token to remove.
     */
    suspend fun unregisterPush(pushToken: String): SimpleResult =
        api.unregisterPush(PushRegisterRequest(token = pushToken, platform = ""))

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

    /** Uploads a new avatar; the result's path replaces the user's picture. */
    suspend fun updateAvatar(bytes: ByteArray, name: String, mime: String): AvatarResult? =
        api.updateAvatar(bytes, name, mime)

    // Watch lists

    /** The user's watch lists, in the order given by [WatchLists.ordered]. */
    suspend fun watchLists(): List<WatchList> {
        val response = api.watchLists()
        // Ordering happens here rather than by the backend, so callers always get the
        // WatchLists.ordered order.
        return WatchLists.ordered(response.lists)
    }

    /** Create a new watch list with the trimmed name. Returns the created list, or null when the
     *  response carries none. */
    suspend fun createWatchList(name: String): WatchList? =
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
     * [Moderation.fallbackCommunity], which is then cached as well. setBaseUrl clears it so data
     * from the previous instance is not reused.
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
    suspend fun communityUrl(pick: (CommunityInfo) -> String?): String? =
        absolute(pick(community()))

    /** Cached answer of [needsTerms], inverted; `null` until checked. */
    @Volatile
    private var termsOk: Boolean? = null

    /** `true` when the signed-in member still needs to accept the current ToS. */
    suspend fun needsTerms(): Boolean {
        // A cached result skips the network entirely until invalidateTerms clears it.
        termsOk?.let { return !it }
        val ok = try {
            val s = api.termsStatus()
            // Terms that aren't required count as accepted.
            s.accepted || !s.required
        } catch (t: Throwable) {
            // Only a missing route falls back to the locally stored version. Any other error
            // propagates and leaves termsOk unset, so the next call asks the server again.
            if (!ApiErrors.isRouteMissing(t)) throw t
            session.termsAcceptedLocally() == community().termsVersion
        }
        termsOk = ok
        return !ok
    }

    suspend fun acceptTerms(version: String) {
        try {
            api.acceptTerms(TermsAcceptRequest(version))
        } catch (t: Throwable) {
            // A missing route is not an error here; acceptance is then recorded only locally.
            if (!ApiErrors.isRouteMissing(t)) throw t
        }
        // This is recorded even when the server call succeeded, so the local fallback in
        // needsTerms can compare it against the community's termsVersion.
        session.setTermsAcceptedLocally(version)
        termsOk = true
    }

    fun invalidateTerms() {
        termsOk = null
    }

    /** Submits a report on [target]. Returns `null` if the route isn't deployed. */
    suspend fun report(
        target: ReportTarget,
        reason: String,
        note: String? = null,
    ): ReportResponse? =
        try {
            api.report(
                ReportRequest(
                    targetType = target.type,
                    targetId = target.id,
                    reason = reason,
                    note = note?.trim()?.takeIf { it.isNotEmpty() },
                    context = target.context,
                    channelLoc = target.channelLoc,
                    username = target.username,
                )
            )
        } catch (t: Throwable) {
            // Only a missing route yields null; every other failure is rethrown.
            if (ApiErrors.isRouteMissing(t)) null else throw t
        }

    // ---- Blocked usernames ---------------------------------------------------------------
    //   • `_blocks`          — the effective MutableStateFlow behind [blockSet].
    //   • `serverBlocks`     — the BlockSet last known from the server.
    //   • localBlocks in DS  — blocks stored locally in the session.
    // On the first call to blocks() we seed _blocks from `server ∪ local`.

    /** Returns the current block set, merging in the locally stored blocks on first use. */
    private suspend fun blocks(): BlockSet {
        if (!localLoaded) {
            // Only the first value of localBlocks is read, and it is merged just once.
            _blocks.value = serverBlocks + BlockSet.of(session.localBlocks.first())
            localLoaded = true
        }
        return _blocks.value
    }

    /** Fetches the blocked users from the server; any failure is ignored. */
    suspend fun refreshBlocks() {
        runCatching { blockedUsers() }
    }

    /**
     * The blocked-user list for the management screen: the server's entries
     * plus blocks held only on this client (`localBlocks`). Local entries are
     * deduped against the server's by username, so a block the server does
     * persist shows one row. Also feeds [_blocks] so a list fetched anywhere
     * refreshes the hard filter.
     */
    suspend fun blockedUsers(): List<BlockedUser> {
        val server = try {
            api.blocks().users
        } catch (e: Throwable) {
            // A missing route counts as an empty server list, so local-only blocks still show.
            if (ApiErrors.isRouteMissing(e)) emptyList() else throw e
        }
        val local = session.localBlocks.first()
        serverBlocks = BlockSet(
            server.mapNotNull { it.userId }.toSet(),
            server.map { it.username }.toSet(),
        )
        _blocks.value = serverBlocks + BlockSet.of(local)
        localLoaded = true

        // Lowercased so a server "Ann" hides a local "ann".
        val serverNames = server.map { it.username.lowercase() }.toSet()
        val localRows = local
            .filterNot { it.username.lowercase() in serverNames }
            .map { BlockedUser(userId = it.userId, username = it.username) }
        return server + localRows
    }

    /** Block a user. True if the server confirmed it, false when it was kept
     *  on-device instead; the block is hard-filtered either way. */
    suspend fun block(userId: Int?, username: String): Boolean {
        // The server is tried only with a userId. A missing route falls back to on-device storage,
        // while any other error propagates with nothing stored.
        val confirmed = if (userId != null && try { api.block(userId); true } catch (e: Throwable) { if (ApiErrors.isRouteMissing(e)) false else throw e }) {
            serverBlocks = serverBlocks + BlockSet(setOf(userId), setOf(username))
            true
        } else {
            // On-device fallback: store the block locally unless it is already there.
            val current = session.localBlocks.first()
            // A local entry counts as a duplicate if the ids match or the usernames match ignoring
            // case.
            if (current.none { (userId != null && it.userId == userId) || it.username.equals(username, ignoreCase = true) }) {
                session.setLocalBlocks(current + LocalBlock(userId, username))
            }
            false
        }
        // Rebuilt on both paths, so the hard filter picks up the new block whether it landed on
        // the server or locally.
        _blocks.value = serverBlocks + BlockSet.of(session.localBlocks.first())
        return confirmed
    }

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
        if (q.length < SearchLogic.MIN_CHARS) return SearchResults()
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

    /** Null = unknown yet; false once the server reports the history route missing. */
    @Volatile
    var historySupported: Boolean? = null
        private set

    /** Report watch progress; skipped quietly once the route is known to be missing. */
    suspend fun reportProgress(videoId: Int, positionMs: Long, durationMs: Long) {
        // Once the route is known to be missing, this skips the network call entirely.
        if (historySupported == false) return
        try {
            api.reportProgress(videoId, ProgressPolicy.request(positionMs, durationMs))
            historySupported = true
        } catch (t: Throwable) {
            if (ApiErrors.isRouteMissing(t)) historySupported = false
            // any other failure: leave the flag as it is, so the next call tries again.
        }
    }

    /**
     * Watched history page, with items dropped that the block set filters out.
     * Throws when the call fails.
     */
    suspend fun history(offset: Int, limit: Int = 30): HistoryPage {
        val raw = api.history(offset, limit)
        // A successful fetch marks the route as present, which also turns progress reporting back
        // on after an earlier route-missing result.
        historySupported = true
        // Fetched once per page, so every item on the page is checked against the same block set.
        val blocks = blocks()
        // Each item is checked as a one-element list and kept only when the block set returns it.
        return raw.copy(items = raw.items.filter { blocks.videos(listOf(it.video)).isNotEmpty() })
    }

    /** Clear all watched history. */
    suspend fun clearHistory(): SimpleResult = api.clearHistory()

    /** Remove a single item from watched history. */
    suspend fun removeFromHistory(videoId: Int): SimpleResult = api.removeFromHistory(videoId)

    /** Pause/resume history recording. Returns the resulting paused state. */
    suspend fun setHistoryPaused(paused: Boolean): Boolean =
        api.pauseHistory(HistoryPauseRequest(paused)).paused

    // ---- Upcoming streams / premieres. One tri-state shared by both routes: once either route
    // is missing on the server, neither is called again.

    /** Null = unknown yet; false after either route is reported missing. */
    @Volatile private var upcomingSupported: Boolean? = null

    fun getUpcomingSupported(): Boolean? = upcomingSupported

    private suspend fun <T> upcomingCall(fallback: T, call: suspend () -> T): T =
        try {
            val r = call()
            // A success on either route marks both as supported, since they share this one flag.
            upcomingSupported = true
            r
        } catch (t: Throwable) {
            // Only a missing route becomes the fallback and disables both upcoming routes; every
            // other failure is rethrown to the caller.
            if (ApiErrors.isRouteMissing(t)) { upcomingSupported = false; fallback } else throw t
        }

    /** Upcoming events for [scope], ordered by [UpcomingTime]; empty when the route is missing. */
    suspend fun upcoming(scope: String = "all"): List<UpcomingEvent> {
        // Skips the request once either upcoming route is known to be missing.
        if (upcomingSupported == false) return emptyList()
        return upcomingCall(emptyList()) {
            UpcomingTime.ordered(api.upcoming(scope).events)
        }
    }

    /** One channel's upcoming events, ordered; empty when the route is missing. */
    suspend fun channelUpcoming(channelId: Int): List<UpcomingEvent> {
        if (upcomingSupported == false) return emptyList()
        return upcomingCall(emptyList()) {
            UpcomingTime.ordered(api.channelUpcoming(channelId).events)
        }
    }

    /** One upcoming event by id. */
    suspend fun upcomingEvent(id: Int): UpcomingEvent = api.upcomingEvent(id)

    /** Turn an event's reminder on or off. Returns the resulting reminder state. */
    suspend fun setReminder(id: Int, on: Boolean): ReminderResult = api.setReminder(id, on)

    /** Premiere state for a video, or null when the call fails. */
    suspend fun videoPremiere(videoId: Int): UpcomingEvent? = runCatching { api.videoPremiere(videoId) }.getOrNull()
    /**
     * A null or blank thumbnail yields null rather than the bare base URL.
     */
    suspend fun upcomingThumbUrl(e: UpcomingEvent) = absolute(e.thumbnail)

    val captionsOn: Flow<Boolean> get() = session.captionsOn
    val captionsLang: Flow<String> get() = session.captionsLang
    suspend fun setCaptions(on: Boolean, lang: String?) = session.setCaptions(on, lang)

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

    /** The absolute URL of [path] marked with its [version], so a new file at the same path isn't served from the image cache. */
    suspend fun mediaUrl(path: String, version: Int): String? =
        absolute(path)?.let { it + (if ('?' in it) "&" else "?") + "v=$version" }
}
