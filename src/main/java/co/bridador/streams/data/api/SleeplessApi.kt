package co.bridador.streams.data.api

import co.bridador.streams.data.model.AuthResponse
import co.bridador.streams.data.model.AvatarResult
import co.bridador.streams.data.model.BlockResult
import co.bridador.streams.data.model.BlocksResponse
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.ChatInfo
import co.bridador.streams.data.model.Comment
import co.bridador.streams.data.model.CommentRequest
import co.bridador.streams.data.model.CommunityInfo
import co.bridador.streams.data.model.Feed
import co.bridador.streams.data.model.ForYouPage
import co.bridador.streams.data.model.HistoryPage
import co.bridador.streams.data.model.HistoryPauseRequest
import co.bridador.streams.data.model.LatestApp
import co.bridador.streams.data.model.LoginRequest
import co.bridador.streams.data.model.NotificationItem
import co.bridador.streams.data.model.Over18Request
import co.bridador.streams.data.model.PlaylistDetail
import co.bridador.streams.data.model.PlaylistsResponse
import co.bridador.streams.data.model.ProgressRequest
import co.bridador.streams.data.model.ProgressResult
import co.bridador.streams.data.model.PublicChannel
import co.bridador.streams.data.model.PublicList
import co.bridador.streams.data.model.PublicTopic
import co.bridador.streams.data.model.PublicVideo
import co.bridador.streams.data.model.PushRegisterRequest
import co.bridador.streams.data.model.QrApproveRequest
import co.bridador.streams.data.model.ReminderResult
import co.bridador.streams.data.model.ReportRequest
import co.bridador.streams.data.model.ReportResponse
import co.bridador.streams.data.model.SearchResults
import co.bridador.streams.data.model.ShortLikeResult
import co.bridador.streams.data.model.ShortsPage
import co.bridador.streams.data.model.SimpleResult
import co.bridador.streams.data.model.TermsAcceptRequest
import co.bridador.streams.data.model.TermsStatus
import co.bridador.streams.data.model.TrendingPage
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.model.UpcomingList
import co.bridador.streams.data.model.User
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.model.VideoListIds
import co.bridador.streams.data.model.WatchListAddRequest
import co.bridador.streams.data.model.WatchListDetail
import co.bridador.streams.data.model.WatchListEnvelope
import co.bridador.streams.data.model.WatchListMutation
import co.bridador.streams.data.model.WatchListNameRequest
import co.bridador.streams.data.model.WatchListsResponse

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.content.TextContent
import io.ktor.http.contentType
import io.ktor.http.defaultForFilePath
import io.ktor.http.escapeIfNeeded
import io.ktor.http.withCharset
import io.ktor.util.cio.readChannel
import java.io.File

/**
 * The mobile API. Every endpoint lives under `{base}/api/mobile/v1/`, with the base read again on
 * each request, so a changed instance base applies from the next call on. The four sub-APIs share
 * the same client and base.
 */
class SleeplessApi(private val http: HttpClient, private val baseUrl: suspend () -> String) {

    val posts = CommunityApi(http, baseUrl)
    val analytics = AnalyticsApi(http, baseUrl)
    val studio = StudioApi(http, baseUrl)
    val cards = CardsApi(http, baseUrl)

    private suspend fun url(path: String): String = "${baseUrl().trimEnd('/')}/api/mobile/v1/$path"

    // --- session / account ---

    suspend fun login(body: LoginRequest): AuthResponse =
        http.post(url("auth/login")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun logout(): SimpleResult = http.post(url("auth/logout")).body()

    suspend fun me(): User = http.get(url("me")).body()

    suspend fun setOver18(body: Over18Request): SimpleResult =
        http.put(url("me/over18")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun approveQrLogin(body: QrApproveRequest): SimpleResult =
        http.post(url("auth/qr/approve")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun qrLogin(body: QrApproveRequest): AuthResponse =
        http.post(url("auth/qr/login")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun termsStatus(): TermsStatus = http.get(url("terms")).body()

    suspend fun acceptTerms(body: TermsAcceptRequest): TermsStatus =
        http.post(url("terms/accept")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun community(): CommunityInfo = http.get(url("community")).body()

    suspend fun latestApp(): LatestApp = http.get(url("app/latest")).body()

    suspend fun registerPush(body: PushRegisterRequest): SimpleResult =
        http.post(url("push/register")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun unregisterPush(body: PushRegisterRequest): SimpleResult =
        http.post(url("push/unregister")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun notifications(): List<NotificationItem> = http.get(url("notifications")).body()

    // --- browse / watch ---

    suspend fun feed(): Feed = http.get(url("feed")).body()

    suspend fun subscriptions(): Feed = http.get(url("feed/subscriptions")).body()

    suspend fun channels(query: String? = null): List<Channel> =
        http.get(url("channels")) { parameter("q", query) }.body()   // null leaves q out

    suspend fun channel(id: Int): Channel = http.get(url("channels/$id")).body()

    suspend fun channelVideos(id: Int): List<Video> = http.get(url("channels/$id/videos")).body()

    // POST subscribes and DELETE unsubscribes at the same path.
    suspend fun subscribe(id: Int): SimpleResult = http.post(url("channels/$id/subscribe")).body()

    suspend fun unsubscribe(id: Int): SimpleResult = http.delete(url("channels/$id/subscribe")).body()

    suspend fun video(id: Int): Video = http.get(url("videos/$id")).body()

    suspend fun related(id: Int): List<Video> = http.get(url("videos/$id/related")).body()

    suspend fun comments(id: Int): List<Comment> = http.get(url("videos/$id/comments")).body()

    suspend fun addComment(id: Int, body: CommentRequest): Comment =
        http.post(url("videos/$id/comments")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun publicChannels(): PublicList<PublicChannel> = http.get(url("public/channels")).body()

    suspend fun publicTopics(): PublicList<PublicTopic> = http.get(url("public/topics")).body()

    suspend fun publicVideos(): PublicList<PublicVideo> = http.get(url("public/videos")).body()

    suspend fun trending(offset: Int, limit: Int): TrendingPage =
        http.get(url("trending")) { parameter("offset", offset); parameter("limit", limit) }.body()

    suspend fun forYou(offset: Int, limit: Int): ForYouPage =
        http.get(url("foryou")) { parameter("offset", offset); parameter("limit", limit) }.body()

    suspend fun search(q: String): SearchResults = http.get(url("search")) { parameter("q", q) }.body()

    suspend fun channelPlaylists(channelId: Int): PlaylistsResponse =
        http.get(url("channels/$channelId/playlists")).body()

    suspend fun playlist(id: Int): PlaylistDetail = http.get(url("playlists/$id")).body()

    suspend fun videoPremiere(videoId: Int): UpcomingEvent = http.get(url("videos/$videoId/premiere")).body()

    // --- history ---

    suspend fun reportProgress(videoId: Int, body: ProgressRequest): ProgressResult =
        http.post(url("videos/$videoId/progress")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun history(offset: Int, limit: Int): HistoryPage =
        http.get(url("history")) { parameter("offset", offset); parameter("limit", limit) }.body()

    suspend fun clearHistory(): SimpleResult = http.delete(url("history")).body()

    suspend fun removeFromHistory(videoId: Int): SimpleResult = http.delete(url("history/$videoId")).body()

    // The answer carries the resulting `paused` state.
    suspend fun pauseHistory(body: HistoryPauseRequest): HistoryPauseRequest =
        http.put(url("history/paused")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    // --- watch lists ---

    suspend fun watchLists(): WatchListsResponse = http.get(url("watchlists")).body()

    suspend fun createWatchList(body: WatchListNameRequest): WatchListEnvelope =
        http.post(url("watchlists")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun renameWatchList(id: Int, body: WatchListNameRequest): WatchListEnvelope =
        http.patch(url("watchlists/$id")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun deleteWatchList(id: Int): SimpleResult = http.delete(url("watchlists/$id")).body()

    suspend fun watchList(id: Int): WatchListDetail = http.get(url("watchlists/$id")).body()

    suspend fun addToWatchList(listId: Int, body: WatchListAddRequest): WatchListMutation =
        http.post(url("watchlists/$listId/videos")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun removeFromWatchList(listId: Int, videoId: Int): WatchListMutation =
        http.delete(url("watchlists/$listId/videos/$videoId")).body()

    suspend fun videoWatchLists(videoId: Int): VideoListIds = http.get(url("videos/$videoId/watchlists")).body()

    // --- moderation ---

    suspend fun report(body: ReportRequest): ReportResponse =
        http.post(url("reports")) { contentType(ContentType.Application.Json); setBody(body) }.body()

    suspend fun blocks(): BlocksResponse = http.get(url("blocks")).body()

    suspend fun block(userId: Int): BlockResult = http.post(url("users/$userId/block")).body()

    suspend fun unblock(userId: Int): BlockResult = http.delete(url("users/$userId/block")).body()

    // --- upcoming / premieres / chat ---

    suspend fun upcoming(scope: String): UpcomingList = http.get(url("upcoming")) { parameter("scope", scope) }.body()

    suspend fun channelUpcoming(channelId: Int): UpcomingList = http.get(url("channels/$channelId/upcoming")).body()

    suspend fun upcomingEvent(id: Int): UpcomingEvent = http.get(url("upcoming/$id")).body()

    suspend fun setReminder(id: Int, on: Boolean): ReminderResult =
        (if (on) http.post(url("upcoming/$id/reminder")) else http.delete(url("upcoming/$id/reminder"))).body()

    suspend fun chatInfo(channelId: Int): ChatInfo = http.get(url("channels/$channelId/chat")).body()

    /** Posts one raw BOSH body to [path], a root-relative path on the instance (not under the API
     *  prefix), and returns the raw XML answer. */
    suspend fun boshPost(path: String, body: String): String =
        http.post(baseUrl().trimEnd('/') + "/" + path.trimStart('/')) {
            // The server may hold a poll for LiveChat.WAIT (50 s), past the engine's 10 s read timeout.
            timeout { socketTimeoutMillis = 70_000 }
            setBody(TextContent(body, ContentType.Text.Xml.withCharset(Charsets.UTF_8)))
        }.bodyAsText()

    // --- shorts ---

    suspend fun shorts(offset: Int, limit: Int, first: Int?, excludeWatched: Boolean): ShortsPage =
        http.get(url("shorts")) {
            parameter("offset", offset); parameter("limit", limit)
            parameter("first", first)   // null leaves the param out
            parameter("excludeWatched", excludeWatched)
        }.body()

    suspend fun channelShorts(channelId: Int, offset: Int, limit: Int, first: Int?): ShortsPage =
        http.get(url("channels/$channelId/shorts")) {
            parameter("offset", offset); parameter("limit", limit); parameter("first", first)
        }.body()

    suspend fun likeShort(id: Int): ShortLikeResult = http.post(url("shorts/$id/like")).body()

    suspend fun unlikeShort(id: Int): ShortLikeResult = http.delete(url("shorts/$id/like")).body()

    suspend fun shortView(id: Int): SimpleResult = http.post(url("shorts/$id/view")).body()

    // --- creator ---

    suspend fun myChannels(): List<Channel> = http.get(url("my/channels")).body()

    suspend fun updateChannel(id: Int, fields: Map<String, String>): SimpleResult =
        http.patch(url("my/channels/$id")) { contentType(ContentType.Application.Json); setBody(fields) }.body()

    /** Multipart upload: the text fields, then the file streamed from its staged path as the part
     *  named "video". */
    suspend fun upload(
        channelId: Int,
        title: String,
        description: String,
        file: UploadFile,
        aiDisclosure: String,
    ): Video = http.submitFormWithBinaryData(
        url = url("my/channels/$channelId/videos"),
        formData = formData {
            append("title", title)
            append("description", description)
            append("aiDisclosure", aiDisclosure)
            val headers = Headers.build {
                append(HttpHeaders.ContentType, ContentType.defaultForFilePath(file.name).toString())
                append(HttpHeaders.ContentDisposition, "filename=${file.name.escapeIfNeeded()}")
            }
            append("video", ChannelProvider(file.size) { File(file.path).readChannel() }, headers)
        },
    ).body()

    /** The user's avatar, sent as one multipart part named "image". */
    suspend fun updateAvatar(bytes: ByteArray, name: String, mime: String): AvatarResult =
        http.submitFormWithBinaryData(
            url = url("me/avatar"),
            formData = formData {
                val headers = Headers.build {
                    append(HttpHeaders.ContentType, mime)
                    append(HttpHeaders.ContentDisposition, "filename=${name.escapeIfNeeded()}")
                }
                append("image", bytes, headers)
            },
        ).body()
}
