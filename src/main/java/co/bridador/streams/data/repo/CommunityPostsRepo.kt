package co.bridador.streams.data.repo

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.BlockSet
import co.bridador.streams.data.api.CommunityApi
import co.bridador.streams.data.model.CreatePostRequest
import co.bridador.streams.data.model.EditPostRequest
import co.bridador.streams.data.model.LikeResult
import co.bridador.streams.data.model.Poll
import co.bridador.streams.data.model.Post
import co.bridador.streams.data.model.PostComment
import co.bridador.streams.data.model.PostsPage
import co.bridador.streams.data.model.SimpleResult

/**
 * Channel posts — posts, likes, poll votes and comments.
 *
 * Delegates to [CommunityApi]. Every member is a suspend call that
 * **throws on failure**.
 */
class CommunityPostsRepo(
    private val api: CommunityApi,
    /** Source of the block set used to filter posts and comments. */
    private val repo: SleeplessRepository,
) {
    /**
     * A getter rather than a stored field, so every call filters against the block set current at
     * that moment. Blocking someone takes effect on the next fetch without rebuilding this repo.
     */
    private val blocks: BlockSet get() = repo.blockSet.value

    /**
     * Channel post feed page, filtered to drop authors the viewer has blocked.
     * `null` when the backend has no such route.
     */
    suspend fun channelPosts(channelId: Int, page: Int = 1): PostsPage? =
        orMissing { api.channelPosts(channelId, page) }?.let { it.copy(posts = PostLogic.visible(it.posts, blocks)) }

    /**
     * Subscription feed with blocked authors dropped. Empty when the backend
     * has no such route.
     */
    suspend fun subscriptionPosts(limit: Int = 10): List<Post> =
        PostLogic.visible(orMissing { api.subscriptionPosts(limit) } ?: emptyList(), blocks)

    /** Post detail. */
    suspend fun post(id: Int): Post = api.post(id)

    /**
     * Create a post. The text is trimmed and [pollOptions] are cleaned with
     * [PostLogic.cleanOptions] before sending.
     */
    suspend fun create(channelId: Int, text: String, pollOptions: List<String>, videoId: Int?): Post =
        api.create(
            channelId,
            CreatePostRequest(
                text = text.trim(),
                pollOptions = PostLogic.cleanOptions(pollOptions),
                videoId = videoId,
            )
        )

    /** Edit a post's text. */
    suspend fun edit(id: Int, text: String): Post = api.edit(id, EditPostRequest(text.trim()))

    /**
     * Deletes the post. Unlike vote, no server error code is treated as success here, so every
     * failure throws to the caller.
     */
    suspend fun delete(id: Int): SimpleResult = api.delete(id)

    /**
     * Set the viewer's like. [liked] is the desired state — likes and unlikes
     * are separate routes, so the matching one is chosen here.
     */
    suspend fun setLiked(id: Int, liked: Boolean): LikeResult =
        if (liked) api.like(id) else api.unlike(id)

    /**
     * Vote in the poll and return the poll with server tallies. The server's
     * `already_voted` is treated as success: the post is re-fetched and its
     * poll returned. Any other failure throws.
     */
    suspend fun vote(id: Int, optionId: Int): Poll? =
        runCatching { api.vote(id, optionId).poll }
            .recoverCatching { e ->
                if (ApiErrors.code(e) == "already_voted") api.post(id).poll else throw e
            }
            .getOrThrow()

    /** Comment thread with the viewer's blocked authors dropped. */
    suspend fun comments(id: Int): List<PostComment> =
        api.comments(id).filterNot { blocks.hides(it.userId, it.userName) }

    /**
     * Only the text is trimmed. Whitespace-only input goes out as an empty string, so any
     * rejection comes from the server. The returned comment skips the block filter applied by
     * comments.
     */
    suspend fun addComment(id: Int, text: String): PostComment =
        api.addComment(id, text.trim())

    /**
     * Takes the comment's own id, not the post id that the other comment calls use.
     */
    suspend fun deleteComment(commentId: Int): SimpleResult = api.deleteComment(commentId)

    /**
     * Call [call], mapping "this backend has no such route" to `null` and
     * rethrowing every other failure.
     */
    private suspend fun <T> orMissing(call: suspend () -> T): T? =
        runCatching { call() }
            .recoverCatching { e -> if (ApiErrors.isRouteMissing(e)) null else throw e }
            .getOrThrow()
}
