package co.bridador.streams.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.Post
import co.bridador.streams.data.repo.PostLogic
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A channel's Posts — the list plus the page cursor, the `{can_post}` flag,
 * whether the server supports posts at all, and the compose flag.
 */
class ChannelPostsState(
    private val repo: SleeplessRepository,
    private val channelId: Int,
    private val scope: CoroutineScope,
) {
    var posts by mutableStateOf<List<Post>>(emptyList())
    var nextPage by mutableStateOf<Int?>(null)
    var canPost by mutableStateOf(false)   // taken from the first page's {can_post}

    /** null = not yet probed, true = supported, false = the server answered 404 or no page.
     *  A 404 hides the section silently — never a raw error. */
    var supported by mutableStateOf<Boolean?>(null)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var composing by mutableStateOf(false)

    fun refresh() {
        loading = true
        scope.launch {
            // Refresh always starts again from page 1 and replaces the list rather than merging
            // into it.
            runCatching { repo.posts.channelPosts(channelId, 1) }
                .onSuccess { page ->
                    if (page == null) supported = false
                    else {
                        supported = true
                        posts = page.posts
                        nextPage = page.nextPage
                        canPost = page.canPost
                        error = null
                    }
                }
                .onFailure { t ->
                    if (ApiErrors.isNotFound(t)) supported = false
                    else {
                        supported = supported ?: true   // a non-404 error doesn't mark the section unsupported
                        error = ApiErrors.message(t, "Couldn't load posts.")
                    }
                }
            // runCatching absorbs every failure, so loading is cleared whichever way the load
            // ends.
            loading = false
        }
    }

    fun loadMore() {
        // A null nextPage means no further pages, so there is nothing to fetch.
        val p = nextPage ?: return
        // A refresh in flight also blocks paging, so a page is never requested alongside a reload
        // that would replace the list.
        if (loading) return
        loading = true
        scope.launch {
            // A failed page is dropped silently and leaves nextPage as it was, so the next call
            // retries that same page.
            runCatching { repo.posts.channelPosts(channelId, p) }
                .onSuccess { page ->
                    if (page != null) {
                        posts = PostLogic.merge(posts, page.posts)
                        nextPage = page.nextPage
                    }
                }
            loading = false
        }
    }

    fun update(p: Post) { posts = PostLogic.replace(posts, p) }
    fun remove(id: Int) { posts = posts.filterNot { it.id == id } }

    /** Puts a newly added post first, dropping any earlier copy with the same id. */
    fun added(p: Post) { posts = listOf(p) + posts.filterNot { it.id == p.id } }
}

/** A channel's posts state, kept per channel and refreshed once when it is first shown. */
@Composable
fun rememberChannelPosts(repo: SleeplessRepository, channelId: Int): ChannelPostsState {
    val scope = rememberCoroutineScope()
    val state = remember(repo, channelId) { ChannelPostsState(repo, channelId, scope) }
    LaunchedEffect(state) { state.refresh() }
    return state
}
