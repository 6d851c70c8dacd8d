package co.bridador.streams.ui.screens

import androidx.compose.runtime.MutableState
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.Comment
import co.bridador.streams.data.repo.CardMenuLogic
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.PlatformServices
import kotlinx.coroutines.launch

// Private helpers of the watch screen that toggle the channel subscription, share a video
// link, like a video or stream, and post a comment, running their network work in the
// given scope. The state accessors they use are declared elsewhere in this file:
//   private fun readTitle(title: MutableState<String>): String
//   fun readChannelId(channelId: MutableState<Int?>): Int?
//   private fun readSubscribed(subscribed: MutableState<Boolean>): Boolean
//   fun writeSubscribed(subscribed: MutableState<Boolean>, value: Boolean)
//   private fun readComments(comments: MutableState<List<Comment>>): List<Comment>
//   private fun writeComments(comments: MutableState<List<Comment>>, value: List<Comment>)
//   private fun readDraft(draft: MutableState<String>): String
//   private fun writeDraft(draft: MutableState<String>, value: String)
//   private fun readPosting(posting: MutableState<Boolean>): Boolean
//   private fun writePosting(posting: MutableState<Boolean>, value: Boolean)
//   private fun readLiked(liked: MutableState<Boolean>): Boolean
//   private fun writeLiked(liked: MutableState<Boolean>, value: Boolean)
//   private fun readLikeSynced(likeSynced: MutableState<Boolean>): Boolean
//   private fun writeCommentError(commentError: MutableState<String?>, value: String?)
//   fun writeNotice(notice: MutableState<String>, value: String)
private fun toggleSub(scope: kotlinx.coroutines.CoroutineScope, channelId: MutableState<Int?>, subscribed: MutableState<Boolean>, repo: SleeplessRepository) {
    // Without a channel id, nothing changes, not even the optimistic icon.
    val cid = readChannelId(channelId) ?: return
    val next = !readSubscribed(subscribed)
    writeSubscribed(subscribed, next)
    scope.launch {
        // Rolls back to the captured value, so toggles made while this request was in flight are
        // not consulted.
        runCatching { repo.setSubscribed(cid, next) }.onFailure { writeSubscribed(subscribed, !next) }
    }
}

private fun share(scope: kotlinx.coroutines.CoroutineScope, videoId: Int?, repo: SleeplessRepository, platform: PlatformServices, title: MutableState<String>) {
    scope.launch {
        val path = videoId?.let { "/play/$it" }
        // If the link can't be built, the url is null and the title is shared anyway.
        val url = runCatching { repo.absolute(path) }.getOrNull()
        runCatching { platform.share(CardMenuLogic.shareText(readTitle(title), url)) }
    }
}

private fun toggleLike(
    videoId: Int?,
    liveChannelId: Int?,
    scope: kotlinx.coroutines.CoroutineScope,
    liked: MutableState<Boolean>,
    likeSynced: MutableState<Boolean>,
    repo: SleeplessRepository,
    notice: MutableState<String>,
) {
    val next = !readLiked(liked)
    writeLiked(liked, next)
    // A video id takes precedence, so a live channel id is only used when no video id is given.
    val kind = if (videoId != null) "video" else "stream"
    val id = videoId ?: liveChannelId ?: return
    // Until the initial like state is synced, keep the optimistic icon and
    // don't touch the server.
    if (!readLikeSynced(likeSynced)) return
    scope.launch {
        // On success the server's like state replaces the optimistic value.
        runCatching { repo.cards.setLiked(kind, id, next) }
            .onSuccess { result -> writeLiked(liked, result.liked) }
            .onFailure { setLikeError -> // roll back the optimistic change
                writeLiked(liked, !next)
                writeNotice(notice, ApiErrors.message(setLikeError, "Couldn't update the like."))
            }
    }
}

private fun postComment(
    scope: kotlinx.coroutines.CoroutineScope,
    draft: MutableState<String>,
    posting: MutableState<Boolean>,
    commentError: MutableState<String?>,
    repo: SleeplessRepository,
    comments: MutableState<List<Comment>>,
    terms: TermsGate,
    id: Int,
) {
    val text = readDraft(draft).trim()
    // A blank draft or a post already in flight is ignored, so double taps can't send duplicate
    // comments.
    if (text.isEmpty() || readPosting(posting)) return
    writePosting(posting, true); writeCommentError(commentError, null)
    scope.launch {
        runCatching { repo.addComment(id, text) }
            .onSuccess { writeComments(comments, listOf(it) + readComments(comments)); writeDraft(draft, "") }
            .onFailure { error ->
                if (ApiErrors.code(error) == "terms_required") terms.requireAgain { postComment(scope, draft, posting, commentError, repo, comments, terms, id) }
                else writeCommentError(commentError, ApiErrors.message(error, "Couldn't post your comment."))
            }
        // This runs after both success and failure, so the in-flight guard is released before any
        // retry can check it.
        writePosting(posting, false)
    }
}
