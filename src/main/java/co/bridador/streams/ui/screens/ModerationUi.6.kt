package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.CardRadius
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.Surface1
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextSec
import kotlinx.coroutines.launch

/** Why block/unblock failed, surfaced in the dialog. */
private fun moderationErrorMessage(error: Throwable): String = when (error) {
    is ApiException.Forbidden -> "That can't be blocked."
    is ApiException.Network, is ApiException.Timeout ->
        "Network error. Check your connection and try again."

    else -> error.message?.takeIf { it.isNotBlank() } ?: "Something went wrong."
}

/**
 * Confirmation dialog for blocking a user.
 */
@Composable
fun BlockDialog(
    repo: SleeplessRepository,
    userId: Int?,
    username: String,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    // While true, the dialog ignores outside taps and back presses and the Cancel button is
    // disabled, so it can't be closed mid-request.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the dialog leaves composition, which also cancels a pending
    // block request.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        containerColor = Surface1,
        shape = RoundedCornerShape(CardRadius),
        icon = { Icon(Icons.Filled.Block, contentDescription = null, tint = TextSec) },
        title = { Text("Block $username?", color = TextHi) },
        text = {
            Column {
                Text(
                    "They won't be able to comment on your videos, and you won't see " +
                        "their comments, channels or videos. You can unblock them in " +
                        "Settings → Blocked users.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextSec,
                )
                // The message takes space only after a failed attempt; a new attempt clears it
                // first.
                error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall, color = RedBright)
                }
            }
        },
        confirmButton = {
            PrimaryButton(
                label = "Block",
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // userId may be null; both the id and the username are passed, and the
                        // repository decides how to use them.
                        when (val r = repo.blockUser(userId, username)) {
                            is ApiResult.Success -> {
                                // Cleared before onDone so the dialog is not left in its loading
                                // state if the caller keeps it shown.
                                busy = false
                                onDone(username)
                            }

                            is ApiResult.Failure -> {
                                // Failures keep the dialog open and show the reason, so the user
                                // can retry or cancel.
                                error = moderationErrorMessage(r.error)
                                busy = false
                            }
                        }
                    }
                },
                loading = busy,
                icon = Icons.Filled.Block,
            )
        },
        dismissButton = {
            SecondaryButton("Cancel", onClick = onDismiss, enabled = !busy)
        },
    )
}
