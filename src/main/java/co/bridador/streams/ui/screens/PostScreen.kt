/*
 * Shows one community post with its comments, along with the card, poll, comment row, dialogs and
 * composer it is built from, several of them internal. Each piece keeps its own Compose state and
 * launches repository calls in a remembered coroutine scope. Changes come back as new Post values
 * through callbacks such as onChanged and onEdited, so the caller replaces its post rather than
 * the card changing it. Menus and failure notices share one PostMenus holder: cards and rows take
 * their actions from it, and PostMenuOverlays shows whichever of editing, deleting, report, block
 * or notice is set. Comment and post writes pass the terms gate first, and ask for it again when
 * the server requires it.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.Poll
import co.bridador.streams.data.model.Post
import co.bridador.streams.data.model.PostComment
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.repo.PostLogic
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.ButtonRadius
import co.bridador.streams.ui.theme.CardRadius
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.Line
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.Surface1
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec
import co.bridador.streams.ui.theme.brandCard
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * One community post (route `post/{id}`): the post with its poll, likes and menu, then its
 * comments, with a field to add one at the foot.
 */
@Composable
fun PostScreen(repo: SleeplessRepository, nav: NavHostController, id: Int) {
    // Keyed on id, so another post's page starts empty. A failed reload does not clear post, so
    // the old post stays visible.
    var post by remember(id) { mutableStateOf<Post?>(null) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    // Null until the first comment page arrives.
    var comments by remember(id) { mutableStateOf<List<PostComment>?>(null) }
    var draft by remember(id) { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // menus holds which dialog is open and the failure notice. The post card, the comment rows and
    // PostMenuOverlays below all read and write this one instance.
    val menus = rememberPostMenus(repo)
    // The gate wraps both the send button and the retry after a terms error.
    val terms = rememberTermsGate(repo)
    val scope = rememberCoroutineScope()

    fun load() {
        // The old error is cleared first, so a retry with no post held shows the spinner rather
        // than the failure again.
        error = null
        scope.launch {
            // The post and then the comments load in the same coroutine, so the comments are
            // fetched even when the post fails.
            runCatching { repo.posts.post(id) }
                .onSuccess { post = it }
                .onFailure { error = ApiErrors.message(it, "Couldn't load this post.") }
            // A failed comment load keeps what was shown before.
            comments = runCatching { repo.posts.comments(id) }.getOrElse { comments ?: emptyList() }
        }
    }
    LaunchedEffect(id) { load() }

    fun send() {
        // The draft is read once, so the text sent is this snapshot even if the field changes
        // while the request is in flight.
        val text = draft
        // A blank draft, or a send already in flight, returns at once; this guards against posting
        // twice on a double tap.
        if (text.isBlank() || sending) return
        sending = true
        scope.launch {
            runCatching { repo.posts.addComment(id, text) }
                .onSuccess { c ->
                    comments = comments.orEmpty() + c
                    // Example: a commentCount of 4 becomes 5 locally, without reloading the post.
                    post = post?.let { it.copy(commentCount = it.commentCount + 1) }
                    draft = ""
                }
                .onFailure { e ->
                    // The server asks for the guidelines again when they changed or were never accepted.
                    if (needsTermsAgain(e)) terms.requireAgain { send() }
                    else menus.notice = ApiErrors.message(e, "Couldn't post that comment.")
                }
            // Reset after either outcome, so the spinner gives way to the send button again.
            sending = false
        }
    }

    Column(Modifier.fillMaxSize().background(Ink)) {
        SleeplessTopBar("POST", onBack = { nav.popBackStack() })
        // Copied to a local so the when below can smart-cast the delegated state.
        val p = post
        when {
            // The error view shows only while no post is held. A failed reload with a post already
            // present keeps the post on screen.
            error != null && p == null -> StateMessage(
                title = "Couldn't load this post",
                body = error,
                actionLabel = "Try again",
                onAction = { load() },
            )
            p == null -> LoadingBox()
            else -> {
                // weight(1f) gives the list the space left over, keeping the comment bar at its
                // natural height at the foot.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 16.dp)) {
                    item(key = "post") {
                        // onOpen is null because this is already the post's page, which also
                        // disables the comment-count button.
                        PostCard(repo, p, menus, nav, onChanged = { post = it }, onOpen = null)
                    }
                    item(key = "comments-header") { SectionHeader("Comments") }
                    // Three cases: null shows a spinner until the first page arrives, an empty
                    // list shows a message, and otherwise there is one row per comment. Comment
                    // keys are prefixed "c-" so they cannot clash with the fixed "post" and header
                    // keys.
                    val list = comments
                    when {
                        list == null -> item(key = "comments-loading") { LoadingBox() }
                        list.isEmpty() -> item(key = "comments-empty") { CenteredMessage("No comments yet.") }
                        else -> items(list, key = { "c-${it.id}" }) { c ->
                            PostCommentRow(repo, c, menus.forComment(c) { deleted ->
                                comments = comments.orEmpty().filterNot { it.id == deleted }
                                // coerceAtLeast keeps the count from going below zero: a count of
                                // 0 stays 0 instead of becoming -1.
                                post = post?.let { it.copy(commentCount = (it.commentCount - 1).coerceAtLeast(0)) }
                            })
                        }
                    }
                }
                // navigationBarsPadding and imePadding keep the comment bar above the system
                // navigation bar and the keyboard.
                Row(
                    Modifier.fillMaxWidth().background(Surface1).navigationBarsPadding().imePadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it.take(PostLogic.TEXT_MAX) },
                        placeholder = { Text("Add a comment…") },
                        maxLines = 4,
                        shape = RoundedCornerShape(ButtonRadius),
                        colors = brandFieldColors(),
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    if (sending) {
                        CircularProgressIndicator(Modifier.padding(12.dp).width(24.dp), color = SleeplessRed, strokeWidth = 2.dp)
                    } else {
                        // terms.require runs send only once the guidelines are accepted. The
                        // button is disabled, and greyed, while the draft is blank.
                        IconButton(onClick = { terms.require { send() } }, enabled = draft.isNotBlank()) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = if (draft.isNotBlank()) RedBright else TextMut)
                        }
                    }
                }
            }
        }
    }
    // Placed after the Column, so its dialogs show whatever the body displays. Deleting the post
    // leaves the page, and blocking its author reloads it.
    PostMenuOverlays(
        repo, menus,
        onEdited = { post = it },
        onDeleted = { nav.popBackStack() },
        onBlocked = { load() },
    )
}

/** True when the server declined because the community guidelines must be accepted (again). */
internal fun needsTermsAgain(e: Throwable): Boolean =
    ApiErrors.code(e) == "terms_required" || ApiErrors.code(e) == "stale_version"

/** An image path made absolute against the server, resolved in the background; null until then. */
@Composable
private fun rememberAbsolute(repo: SleeplessRepository, path: String?): String? {
    // Keyed on path, so a new path drops the old URL and shows nothing until the new one resolves.
    // A failed resolve leaves null.
    var url by remember(path) { mutableStateOf<String?>(null) }
    LaunchedEffect(path) { url = runCatching { repo.absolute(path) }.getOrNull() }
    return url
}

/**
 * A post: author, text, image, poll, linked video, and the like and comment counts. The like and
 * the vote change the post through [onChanged]; [onOpen], when given, opens the post's page.
 */
@Composable
internal fun PostCard(
    repo: SleeplessRepository,
    post: Post,
    menus: PostMenus,
    nav: NavHostController,
    onChanged: (Post) -> Unit,
    onOpen: (() -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    // The author's avatar is used, falling back to the channel image when it is null.
    val avatar = rememberAbsolute(repo, post.authorAvatar ?: post.channelImage)
    val image = rememberAbsolute(repo, post.image)
    // Keyed on the post id, so a different post in the same slot does not inherit a pending vote.
    var voting by remember(post.id) { mutableStateOf(false) }

    fun toggleLike() {
        // Optimistic: flip and bump at once, then take the server's figures or roll back.
        val before = post
        onChanged(PostLogic.toggledLike(before))
        scope.launch {
            // The request asks for the opposite of before.liked, the state shown at the tap. Both
            // outcomes rebuild from before, not from the optimistic copy.
            runCatching { repo.posts.setLiked(before.id, !before.liked) }
                .onSuccess { onChanged(before.copy(liked = it.liked, likeCount = it.likeCount)) }
                .onFailure {
                    // Rolling back to before restores the exact liked flag and count that were
                    // shown when tapped.
                    onChanged(before)
                    menus.notice = ApiErrors.message(it, "Couldn't update the like.")
                }
        }
    }

    fun vote(optionId: Int) {
        // While voting is true, PollView disables every option, so a second option can't be sent
        // during the request.
        voting = true
        scope.launch {
            // An earlier vote answers with the post's current poll, so a second vote changes nothing.
            runCatching { repo.posts.vote(post.id, optionId) }
                .onSuccess { onChanged(post.copy(poll = it)) }
                .onFailure { menus.notice = ApiErrors.message(it, "Couldn't record your vote.") }
            // Cleared after success or failure. Options become tappable again only if the returned
            // poll still has no myVote.
            voting = false
        }
    }

    // The card is clickable only when onOpen is given. Padding applied after clickable keeps the
    // whole card, padding included, as the tap area.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).brandCard()
            .then(if (onOpen != null) Modifier.clickable(onClick = onOpen) else Modifier)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank author name falls back to the channel name, for both the avatar's name and
            // the title.
            Avatar(avatar, post.authorName.ifBlank { post.channelName }, 36.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    post.authorName.ifBlank { post.channelName },
                    color = TextHi,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val date = shortDate(post.createdAt)
                // listOfNotNull drops a blank channel name, a null date and an unedited post.
                // Example: channel "News", a date and an edit give "News · <date> · edited".
                val meta = listOfNotNull(post.channelName.takeIf { it.isNotBlank() }, date, post.editedAt?.let { "edited" })
                // The kicker is left out when none of the three parts is present.
                if (meta.isNotEmpty()) Kicker(meta.joinToString(" · "), color = TextMut)
            }
            OverflowMenu(menus.forPost(post))
        }
        if (post.text.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(post.text, color = TextSec, style = MaterialTheme.typography.bodyMedium)
        }
        // The image is shown only once its path has resolved to an absolute URL.
        if (image != null) {
            Spacer(Modifier.height(10.dp))
            AsyncImage(
                model = image,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(CardRadius)).background(Surface2),
            )
        }
        post.poll?.let { poll ->
            Spacer(Modifier.height(10.dp))
            // Options stay disabled while a vote from this card is being sent.
            PollView(poll, enabled = !voting, onVote = ::vote)
        }
        post.video?.let { v ->
            Spacer(Modifier.height(10.dp))
            // Tapping the linked video opens its watch page.
            Row(
                Modifier.fillMaxWidth().brandCard(color = Surface2).clickable { nav.navigate(Dest.watchVideo(v.id)) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.PlayCircle, contentDescription = null, tint = RedBright)
                Spacer(Modifier.width(10.dp))
                Text(v.title, color = TextHi, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = ::toggleLike) {
                Icon(
                    if (post.liked) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
                    contentDescription = if (post.liked) "Remove like" else "Like",
                    tint = if (post.liked) RedBright else TextMut,
                )
                Spacer(Modifier.width(6.dp))
                Text(compactCount(post.likeCount), color = TextSec)
            }
            // Disabled when onOpen is absent, as on the post's own page.
            TextButton(onClick = { onOpen?.invoke() }, enabled = onOpen != null) {
                Icon(Icons.Filled.ChatBubbleOutline, contentDescription = "Comments", tint = TextMut)
                Spacer(Modifier.width(6.dp))
                Text(compactCount(post.commentCount), color = TextSec)
            }
        }
    }
}

/** A poll's options; a tap votes while the viewer hasn't voted yet, and the tallies show once allowed. */
@Composable
private fun PollView(poll: Poll, enabled: Boolean, onVote: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        poll.options.forEach { o ->
            val mine = poll.myVote == o.id
            Row(
                Modifier.fillMaxWidth().brandCard(color = Surface2, border = if (mine) SleeplessRed else Line)
                    .clickable(enabled = enabled && poll.myVote == null) { onVote(o.id) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(o.label, Modifier.weight(1f), color = TextHi, style = MaterialTheme.typography.bodyMedium)
                // Percentages appear only when the poll allows results to be shown. The
                // total-votes line below always shows.
                if (poll.showResults) Kicker(PostLogic.percentLabel(o), color = if (mine) RedBright else TextMut)
            }
        }
        Kicker(PostLogic.votesLabel(poll), color = TextMut)
    }
}

/** One comment under a post, with its menu (delete, report, block). */
@Composable
private fun PostCommentRow(repo: SleeplessRepository, c: PostComment, actions: List<MenuAction>) {
    val avatar = rememberAbsolute(repo, c.userAvatar)
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, bottom = 8.dp)) {
        Avatar(avatar, c.userName, 32.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // A blank user name reads "User", and a missing date is dropped from the line.
            Kicker(listOfNotNull(c.userName.ifBlank { "User" }, shortDate(c.timestamp)).joinToString(" · "), color = TextMut)
            Spacer(Modifier.height(2.dp))
            Text(c.comment, color = TextHi, style = MaterialTheme.typography.bodyMedium)
        }
        // actions comes from menus.forComment, whose callback removes the comment from the
        // caller's list.
        OverflowMenu(actions)
    }
}

/**
 * The dialogs the post menus open: edit, delete, report, block, and the notice of a failure.
 * [onBlocked] runs once the author is blocked, so the caller can drop their content.
 */
@Composable
internal fun PostMenuOverlays(
    repo: SleeplessRepository,
    menus: PostMenus,
    onEdited: (Post) -> Unit,
    onDeleted: (Int) -> Unit,
    onBlocked: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Each overlay is driven by one field of menus, and setting that field back to null closes it.
    menus.editing?.let { p ->
        EditPostDialog(repo, p, onDismiss = { menus.editing = null }) {
            // Closes the dialog, then hands the server's version of the post to the caller.
            menus.editing = null
            onEdited(it)
        }
    }
    menus.deleting?.let { p ->
        var busy by remember(p.id) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!busy) menus.deleting = null },
            title = { Text("Delete this post?", color = TextHi) },
            text = { Text("The post, its poll and its comments are removed for everyone.", color = TextSec) },
            confirmButton = {
                PrimaryButton("Delete", onClick = {
                    busy = true
                    scope.launch {
                        // On success onDeleted runs, and PostScreen pops back. On failure a notice
                        // is set. In both cases the dialog closes afterwards.
                        runCatching { repo.posts.delete(p.id) }
                            .onSuccess { onDeleted(p.id) }
                            .onFailure { menus.notice = ApiErrors.message(it, "Couldn't delete the post.") }
                        busy = false
                        menus.deleting = null
                    }
                }, loading = busy)
            },
            dismissButton = { SecondaryButton("Cancel", onClick = { menus.deleting = null }, enabled = !busy) },
            containerColor = Surface1,
            shape = RoundedCornerShape(CardRadius),
        )
    }
    // The sheet closes by clearing report.
    menus.report?.let { target -> ReportSheet(repo, target) { menus.report = null } }
    // block splits into a user id and an optional name, with "this user" used when the name is
    // null.
    menus.block?.let { (uid, name) ->
        BlockDialog(repo, uid, name ?: "this user", { menus.block = null }) {
            menus.block = null
            // The text that the block dialog hands back is shown as a notice before the caller's
            // onBlocked runs.
            menus.notice = it
            onBlocked()
        }
    }
    // One notice dialog serves failures from every part that writes menus.notice. OK or an outside
    // tap clears it.
    menus.notice?.let { text ->
        AlertDialog(
            onDismissRequest = { menus.notice = null },
            confirmButton = { TextButton(onClick = { menus.notice = null }) { Text("OK") } },
            text = { Text(text, color = TextSec) },
            containerColor = Surface1,
            shape = RoundedCornerShape(CardRadius),
        )
    }
}

/** Edits a post's text; the server's answer replaces the post. */
@Composable
private fun EditPostDialog(repo: SleeplessRepository, post: Post, onDismiss: () -> Unit, onSaved: (Post) -> Unit) {
    // Starts from the post's current text, and is keyed on the post id so that editing another
    // post starts from that post's text.
    var text by remember(post.id) { mutableStateOf(post.text) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Edit post", color = TextHi) },
        text = {
            Column {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(PostLogic.TEXT_MAX); error = null },
                    minLines = 3,
                    shape = RoundedCornerShape(ButtonRadius),
                    colors = brandFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                error?.let { Text(it, color = RedBright, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            PrimaryButton("Save", onClick = {
                busy = true
                scope.launch {
                    // The text is sent as it stands. The returned post goes to onSaved, while a
                    // failure stays in the dialog as error text.
                    runCatching { repo.posts.edit(post.id, text) }
                        .onSuccess(onSaved)
                        .onFailure { error = ApiErrors.message(it, "Couldn't save the post.") }
                    busy = false
                }
            }, enabled = text.isNotBlank(), loading = busy)
        },
        dismissButton = { SecondaryButton("Cancel", onClick = onDismiss, enabled = !busy) },
        containerColor = Surface1,
        shape = RoundedCornerShape(CardRadius),
    )
}

/**
 * Writes a new post on [channelId]: text, an optional poll of 2 to 5 options, and an optional
 * video of the channel linked to it. Posting goes through the terms gate.
 */
@Composable
internal fun PostComposer(
    repo: SleeplessRepository,
    channelId: Int,
    videos: List<Video>,
    onDismiss: () -> Unit,
    onPosted: (Post) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    // Empty means no poll.
    var options by remember { mutableStateOf(listOf<String>()) }
    var video by remember { mutableStateOf<Video?>(null) }
    var pickVideo by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val terms = rememberTermsGate(repo)
    val scope = rememberCoroutineScope()

    fun submit() {
        // A problem reported by PostLogic.pollProblem stops the submit before any request and is
        // shown as the error.
        PostLogic.pollProblem(options)?.let { error = it; return }
        busy = true
        error = null
        scope.launch {
            // An empty options list is sent when there is no poll. video?.id is null when no video
            // is linked.
            runCatching { repo.posts.create(channelId, text, options, video?.id) }
                .onSuccess(onPosted)
                .onFailure { e ->
                    if (needsTermsAgain(e)) terms.requireAgain { submit() }
                    else error = ApiErrors.message(e, "Couldn't publish the post.")
                }
            // Cleared after either outcome. After a terms error, the gate's retry calls submit
            // again.
            busy = false
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("New post", color = TextHi) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(PostLogic.TEXT_MAX); error = null },
                    label = { Text("What's new?") },
                    minLines = 3,
                    shape = RoundedCornerShape(ButtonRadius),
                    colors = brandFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                if (options.isEmpty()) {
                    // Adding a poll starts it with two option fields, the smallest poll the
                    // composer offers.
                    TextButton(onClick = { options = listOf("", "") }) { Text("Add a poll") }
                } else {
                    options.forEachIndexed { i, o ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Each edit copies the list, replaces entry i with the text cut to
                            // PostLogic.OPTION_MAX, and clears the error.
                            OutlinedTextField(
                                value = o,
                                onValueChange = { v ->
                                    options = options.toMutableList().also { it[i] = v.take(PostLogic.OPTION_MAX) }
                                    error = null
                                },
                                label = { Text("Option ${i + 1}") },
                                singleLine = true,
                                shape = RoundedCornerShape(ButtonRadius),
                                colors = brandFieldColors(),
                                modifier = Modifier.weight(1f).padding(top = 4.dp),
                            )
                            // Options are removed by index. Removing the last one empties the
                            // list, which drops the poll and brings back Add a poll.
                            IconButton(onClick = { options = options.filterIndexed { j, _ -> j != i } }) {
                                Icon(Icons.Filled.Close, contentDescription = "Remove option", tint = TextMut)
                            }
                        }
                    }
                    // Add option shows only while there are fewer than PostLogic.POLL_MAX entries.
                    if (options.size < PostLogic.POLL_MAX) {
                        TextButton(onClick = { options = options + "" }) { Text("Add option") }
                    }
                }
                // The video picker appears only when the channel has videos to link.
                if (videos.isNotEmpty()) {
                    // The Box anchors the dropdown menu to the button.
                    Box {
                        TextButton(onClick = { pickVideo = true }) {
                            Text(video?.let { "Video: ${it.title}" } ?: "Link a video", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        DropdownMenu(expanded = pickVideo, onDismissRequest = { pickVideo = false }, containerColor = Surface2) {
                            // No video unlinks any video chosen earlier.
                            DropdownMenuItem(text = { Text("No video", color = TextHi) }, onClick = { video = null; pickVideo = false })
                            videos.forEach { v ->
                                DropdownMenuItem(
                                    text = { Text(v.title, color = TextHi, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                    onClick = { video = v; pickVideo = false },
                                )
                            }
                        }
                    }
                }
                // The error covers both a poll problem and a failed publish, and any edit clears
                // it.
                error?.let { Text(it, color = RedBright, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            PrimaryButton("Post", onClick = { terms.require { submit() } }, enabled = text.isNotBlank(), loading = busy)
        },
        dismissButton = { SecondaryButton("Cancel", onClick = onDismiss, enabled = !busy) },
        containerColor = Surface1,
        shape = RoundedCornerShape(CardRadius),
    )
}
