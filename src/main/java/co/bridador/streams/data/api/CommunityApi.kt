package co.bridador.streams.data.api

import co.bridador.streams.data.model.CommentRequest
import co.bridador.streams.data.model.CreatePostRequest
import co.bridador.streams.data.model.EditPostRequest
import co.bridador.streams.data.model.LikeResult
import co.bridador.streams.data.model.Post
import co.bridador.streams.data.model.PostComment
import co.bridador.streams.data.model.PostsPage
import co.bridador.streams.data.model.SimpleResult
import co.bridador.streams.data.model.VoteRequest
import co.bridador.streams.data.model.VoteResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Channel posts. A channel's feed, the subscriptions feed, a single post,
 * and its create/edit/delete plus the like, vote and comment interactions.
 * Paths live under `/api/mobile/v1/`, resolved against the base URL at call time.
 */
class CommunityApi(
    private val http: HttpClient,
    private val baseUrl: suspend () -> String,
) {
    /**
     * Trailing slashes are trimmed from the base before joining, so a base of "host", "host/" or
     * "host//" all give "host/api/mobile/v1/posts/5" for path "posts/5". Paths must therefore not
     * start with "/". The base is fetched on every call, so a change to it applies to the next
     * request.
     */
    private suspend fun buildUrl(path: String): String =
        baseUrl().trimEnd('/') + "/api/mobile/v1/" + path

    /** Posts in a channel, one page at a time. */
    suspend fun channelPosts(channelId: Int, page: Int, limit: Int = 10): PostsPage =
        http.get(buildUrl("channels/$channelId/posts")) {
            // Only the channel feed is paged; the subscriptions feed takes a limit alone.
            parameter("page", page)
            parameter("limit", limit)
        }.body()

    /** Posts from the user's subscribed channels. */
    suspend fun subscriptionPosts(limit: Int = 10): List<Post> =
        http.get(buildUrl("posts/subscriptions")) { parameter("limit", limit) }.body()

    /** A single post by id. */
    suspend fun post(id: Int): Post = http.get(buildUrl("posts/$id")).body()

    /** Create a post in a channel. */
    suspend fun create(channelId: Int, body: CreatePostRequest): Post =
        http.post(buildUrl("channels/$channelId/posts")) {
            // The JSON content type is what lets the client's content negotiation encode the
            // request object as JSON.
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    /** Edit a post. */
    suspend fun edit(id: Int, body: EditPostRequest): Post =
        http.patch(buildUrl("posts/$id")) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    /** Delete a post. */
    suspend fun delete(id: Int): SimpleResult =
        http.delete(buildUrl("posts/$id")).body()

    /** Like a post. */
    suspend fun like(id: Int): LikeResult =
        http.post(buildUrl("posts/$id/like")).body()

    /** Remove a prior like. */
    suspend fun unlike(id: Int): LikeResult =
        http.delete(buildUrl("posts/$id/like")).body()

    /** Cast a vote for a poll option. */
    suspend fun vote(id: Int, optionId: Int): VoteResult =
        http.post(buildUrl("posts/$id/vote")) {
            contentType(ContentType.Application.Json)
            // The post id travels in the path; the body carries only the chosen option.
            setBody(VoteRequest(optionId))
        }.body()

    /** Comments on a post. */
    suspend fun comments(id: Int): List<PostComment> =
        http.get(buildUrl("posts/$id/comments")).body()

    /** Add a comment to a post. */
    suspend fun addComment(id: Int, text: String): PostComment =
        http.post(buildUrl("posts/$id/comments")) {
            contentType(ContentType.Application.Json)
            // The post id travels in the path; the body carries only the comment text.
            setBody(CommentRequest(text))
        }.body()

    /** Delete a comment. */
    suspend fun deleteComment(commentId: Int): SimpleResult =
        http.delete(buildUrl("posts/comments/$commentId")).body()
}
