package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.repo.ApiResult
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.playback.PlayerHost
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface3
import co.bridador.streams.ui.theme.textMut
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun resetResumeState(
    playerKey: String?,
    host: PlayerHost,
    resumedChip: MutableState<Double?>,
) {
    // The chip is cleared even when no seek happens, for example when playerKey is null or another
    // video is playing.
    resumedChip.value = null
    // Restart from 0 on the shared engine, but only if this video is the
    // one currently playing.
    if (playerKey != null && host.nowPlaying?.key == playerKey) {
        host.engine.seekTo(0L)
    }
}

@Composable
private fun PlaylistQueueItem(
    repo: SleeplessRepository,
    nav: NavHostController,
    queue: PlaylistQueue?,
    videoId: Int?,
) {
    PlaylistQueueSection(repo, nav, queue, videoId)
}

// Comment input row with its send button, followed by the last posting error, if any.
@Composable
private fun CommentComposer(
    repo: SleeplessRepository,
    terms: TermsGate,
    scope: CoroutineScope,
    videoId: Int?,
    draft: MutableState<String>,
    posting: MutableState<Boolean>,
    commentError: MutableState<String?>,
    comments: MutableState<List<Comment>>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier = Modifier.weight(1f),
            // No label; the placeholder alone describes the field.
            placeholder = { Text("Share your thoughts…") },
            singleLine = true,
            // same radius as the send button beside it
            shape = RoundedCornerShape(buttonRadius),
            colors = brandFieldColors(),
        )

        Spacer(Modifier.width(8.dp))

        FilledIconButton(
            onClick = remember(terms, scope, repo, videoId) { { requireLoginThenPost(terms, videoId, scope, draft, posting, commentError, repo, comments) } },
            modifier = Modifier.size(52.dp),
            enabled = draft.value.isNotBlank() && !posting.value,
            shape = RoundedCornerShape(buttonRadius),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = sleeplessRed,
                contentColor = Color.White,
                disabledContainerColor = surface3,
                disabledContentColor = textMut,
            ),
        ) {
            Icon(Icons.Rounded.Send, contentDescription = "Post")
        }
    }
    // The error line is shown only while an error is set.
    commentError.value?.let {
        Text(it, color = redBright, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
    }
}

private fun requireLoginThenPost(
    terms: TermsGate,
    videoId: Int?,
    scope: kotlinx.coroutines.CoroutineScope,
    draft: MutableState<String>,
    posting: MutableState<Boolean>,
    commentError: MutableState<String?>,
    repo: SleeplessRepository,
    comments: MutableState<List<Comment>>,
) {
    terms.require {
        // videoId must be non-null by the time this block runs, because the non-null assertion
        // throws otherwise. Posting is only reached through the gate's block.
        postComment(scope, draft, posting, commentError, repo, comments, terms, videoId!!)
    }
}

private fun launchAgeGateCheck(
    scope: kotlinx.coroutines.CoroutineScope,
    repo: SleeplessRepository,
    ageGate: MutableState<Boolean?>,
) {
    // Any non-success result sets the flag to false, so a failed check lets the viewer through
    // rather than showing the age gate. The flag stays null until this coroutine finishes.
    scope.launch {
        when (val r = repo.ageGate()) {
            is ApiResult.Success -> ageGate.value = r.data.required
            else -> ageGate.value = false
        }
    }
}
