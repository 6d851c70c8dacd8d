package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.model.BlockedUser
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.redBright

// The block dialog's cancel button, and the blocked users screen, which loads the
// blocked list and shows either a message, a loading box, or the list itself.
@Composable
private fun blockDialogCancelButton(
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    SecondaryButton(
        label = "Cancel",
        onClick = onDismiss,
        enabled = !blockDialogBusy(busy),
    )
}

// --- Screen ---

@Composable
fun BlockedUsersScreen(repo: SleeplessRepository, nav: NavHostController) {
    // Null means the list hasn't loaded yet, which shows the loading box; an empty list means
    // nothing is blocked.
    val users = remember { mutableStateOf<List<BlockedUser>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the load runs once when the screen enters composition; the retry action
    // calls the same loader directly.
    LaunchedEffect(Unit) { blockedUsersScreenLoad(scope, error, repo, users) }

    Column(Modifier.fillMaxSize().background(ink)) {
        SleeplessTopBar(
            title = "BLOCKED USERS",
            onBack = { nav.popBackStack() },
        )

        val current = blockedUsersScreenUsers(users)
        val currentError = blockedUsersScreenError(error)
        when {
            // An error replaces the screen only while no list has loaded; after that the list
            // stays and the error is shown below it.
            currentError != null && current == null -> StateMessage(
                title = "Couldn't load",
                body = currentError,
                actionLabel = "Try again",
                onAction = { blockedUsersScreenLoad(scope, error, repo, users) },
            )
            // The null check must come before isEmpty(), which relies on current being non-null
            // here.
            current == null -> LoadingBox()
            current.isEmpty() -> StateMessage(
                title = "You haven't blocked anyone",
                body = "Block someone from the ⋮ menu on their comment, video or channel. " +
                    "Their content disappears for you, and they can't comment on your videos.",
                icon = Icons.Filled.Block,
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // userId may be null, so the username is joined in to keep keys distinct; a null
                // id gives ":username".
                items(current, key = { "${it.userId ?: ""}:${it.username}" }) { user ->
                    blockedUserRow(
                        user = user,
                        repo = repo,
                        scope = scope,
                        busy = busy,
                        users = users,
                        error = error,
                    )
                }
            }
        }

        // A failed action after the list has loaded is shown below the list.
        if (currentError != null && blockedUsersScreenUsers(users) != null) {
            Text(
                text = currentError,
                modifier = Modifier.padding(16.dp),
                color = redBright,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
