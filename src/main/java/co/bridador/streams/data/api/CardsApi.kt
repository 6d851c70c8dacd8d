/*
 * Wraps a Ktor HttpClient to read card state for videos and streams and to toggle likes and
 * channel subscriptions under the mobile v1 API path. Every call builds its URL through u, which
 * asks the suspend base-URL provider anew each time, then decodes the response body into the
 * declared result type. Toggles send POST when on is true and DELETE when false, to the same path.
 */
package co.bridador.streams.data.api

import co.bridador.streams.data.model.CardLikeResult
import co.bridador.streams.data.model.CardState
import co.bridador.streams.data.model.CardSubscribeResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post

/**
 * CardsApi — card, like and subscribe endpoints of the mobile API.
 */
class CardsApi(
    private val http: HttpClient,
    private val baseUrl: suspend () -> String
) {
    private suspend fun u(path: String): String {
        // Trailing slashes are stripped so a base ending in "/" does not produce a double slash
        // before "api".
        val base = baseUrl().trimEnd('/')
        return "$base/api/mobile/v1/$path"
    }

    suspend fun video(id: Int): CardState {
        return http.get(u("cards/video/$id")).body()
    }

    suspend fun stream(channelId: Int): CardState {
        return http.get(u("cards/stream/$channelId")).body()
    }

    suspend fun likeVideo(id: Int, on: Boolean): CardLikeResult {
        val resp = if (on) http.post(u("videos/$id/like"))
                   else    http.delete(u("videos/$id/like"))
        return resp.body()
    }

    suspend fun likeStream(channelId: Int, on: Boolean): CardLikeResult {
        val resp = if (on) http.post(u("streams/$channelId/like"))
                   else    http.delete(u("streams/$channelId/like"))
        return resp.body()
    }

    suspend fun subscribe(channelId: Int, on: Boolean): CardSubscribeResult {
        val resp = if (on) http.post(u("cards/subscribe/$channelId"))
                   else    http.delete(u("cards/subscribe/$channelId"))
        return resp.body()
    }
}
