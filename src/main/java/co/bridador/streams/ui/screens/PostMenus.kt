package co.bridador.streams.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.model.Post
import co.bridador.streams.data.model.PostComment
import co.bridador.streams.data.repo.SleeplessRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the per-post and per-comment overflow actions (edit, delete, report,
 * block) and holds the state of the dialogs those actions open, plus a notice
 * message for failures.
 */
class PostMenus(
    private val repo: SleeplessRepository,
    private val scope: CoroutineScope,
) {
    /** Post the container is mid-edit/-delete on (drives those dialogs). */
    var editing by mutableStateOf<Post?>(null)
    var deleting by mutableStateOf<Post?>(null)

    /** Viewer id, used to hide report/block on the viewer's own posts and comments. */
    var myId by mutableStateOf<Int?>(null)

    fun forPost(p: Post): List<MenuAction> = buildList {
        // Edit/delete the post itself — gated by the server's `canEdit`/`canDelete` flags.
        if (p.canEdit) add(MenuAction("Edit post", Icons.Filled.Edit) { editing = p })
        if (p.canDelete) add(MenuAction("Delete post", Icons.Filled.Delete) { deleting = p })
        // Report / block only on posts the viewer can't delete and didn't write.
        if (!p.canDelete) {
            // Returning here skips both report and block on the viewer's own post. A null authorId
            // never counts as own, and while myId is null every post shows them.
            if (p.authorId != null && p.authorId == myId) return@buildList
            add(MenuAction("Report post", Icons.Filled.Flag) {
                report = ReportTarget("post", p.id.toString(), "post")
            })
            // A name is needed to label the block entry; authorId may still be null.
            if (p.authorName.isNotBlank()) {
                add(MenuAction("Block ${p.authorName}", Icons.Filled.Block) {
                    block = p.authorId to p.authorName
                })
            }
        }
    }

    fun forComment(c: PostComment, onDeleted: (Int) -> Unit): List<MenuAction> = buildList {
        // Delete is gated by the server's `canDelete` flag; on success the row is
        // dropped via onDeleted, on failure a notice is shown.
        if (c.canDelete) add(
            MenuAction("Delete comment", Icons.Filled.Delete) {
                // The menu click doesn't wait for this; the row stays until onDeleted runs.
                scope.launch {
                    runCatching { repo.posts.deleteComment(c.id) }
                        .onSuccess { onDeleted(c.id) }
                        .onFailure { notice = ApiErrors.message(it, "Couldn't delete that comment.") }
                }
            },
        )
        // Report + block only on comments the viewer didn't write.
        if (!(c.userId != null && c.userId == myId)) {
            // Unlike posts, block is offered here even when userName is blank. While myId is null,
            // every comment gets both entries.
            add(MenuAction("Report comment", Icons.Filled.Flag) {
                report = ReportTarget("post_comment", c.id.toString(), "comment")
            })
            add(MenuAction("Block ${c.userName}", Icons.Filled.Block) {
                block = c.userId to c.userName
            })
        }
    }

    // ── dialog state ────────────────────────────────────────────────
    var report by mutableStateOf<ReportTarget?>(null)
    /**
     * Pair of author id and name; either half may be null.
     */
    var block by mutableStateOf<Pair<Int?, String?>?>(null)
    /**
     * Failure text from a comment delete; null when there's nothing to show.
     */
    var notice by mutableStateOf<String?>(null)
}

/** The post menus of one screen; the viewer's id is looked up once, so their own posts get no report or block. */
@Composable
fun rememberPostMenus(repo: SleeplessRepository): PostMenus {
    val scope = rememberCoroutineScope()
    val menus = remember(repo) { PostMenus(repo, scope) }
    LaunchedEffect(menus) { menus.myId = repo.myId() }
    return menus
}
