/*
 * Wraps a Ktor HttpClient for a mobile analytics API. Two GET calls fetch channel or video
 * analytics over a window of days, and a JSON POST records a video view. Each request builds its
 * URL through u, which awaits baseUrl again every time.
 */
package co.bridador.streams.data.api

import co.bridador.streams.data.model.ChannelAnalytics
import co.bridador.streams.data.model.VideoAnalytics
import co.bridador.streams.data.model.ViewCountRequest
import co.bridador.streams.data.model.ViewCountResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AnalyticsApi(
    private val http: HttpClient,
    private val baseUrl: suspend () -> String,
) {
    /**
     * Trailing slashes are trimmed so the join never doubles them: a base of "h/" gives
     * "h/api/mobile/v1/" plus the path.
     */
    private suspend fun u(path: String): String =
        baseUrl().trimEnd('/') + "/api/mobile/v1/$path"

    suspend fun channel(channelId: Int, days: Int): ChannelAnalytics =
        http.get {
            url(u("my/channels/$channelId/analytics"))
            // Sent as a query parameter, so 7 gives "?days=7".
            parameter("days", days)
        }.body()

    suspend fun video(videoId: Int, days: Int): VideoAnalytics =
        http.get {
            url(u("my/videos/$videoId/analytics"))
            parameter("days", days)
        }.body()

    suspend fun countView(videoId: Int, src: String): ViewCountResult =
        http.post {
            url(u("videos/$videoId/view"))
            contentType(ContentType.Application.Json)
            // The source string is wrapped in ViewCountRequest and sent as the JSON body.
            setBody(ViewCountRequest(src = src))
        }.body()
}
