package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.BlockedUser
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.launch

/**
 * The in-app block-list manager. Unblocking is instant + optimistic; a failure
 * restores the previous list.
 */
@Composable
fun BlockedUsersScreen(
    repo: SleeplessRepository,
    nav: NavHostController,
) {
    var blocked by remember { mutableStateOf<List<BlockedUser>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // User ids with an unblock request in flight; their buttons are disabled so a second tap can't
    // send a duplicate request.
    var busy by remember { mutableStateOf<Set<String>>(emptySet()) }
    val scope = rememberCoroutineScope()

    fun load() {
        // Cleared first so that, while the retry runs, the empty-list text shows instead of the
        // stale error.
        error = null
        scope.launch {
            runCatching { repo.blockedUsers() }
                .onSuccess { blocked = it }
                .onFailure { error = ApiErrors.message(it, "Couldn't load your block list.") }
        }
    }

    // Keyed on repo, so passing a different repository reloads the list.
    LaunchedEffect(repo) { load() }

    fun unblock(entry: BlockedUser) {
        // Snapshot taken before filtering, so a failed request puts the row back at its original
        // position rather than appending it.
        val previous = blocked
        blocked = blocked.filterNot { it.userId == entry.userId } // optimistic
        busy = busy + entry.userId
        scope.launch {
            runCatching { repo.unblockUser(entry.userId) }
                .onFailure { blocked = previous } // revert in the order we had
            // Runs after success and failure alike, because runCatching absorbs the exception.
            busy = busy - entry.userId
        }
    }

    StreamScreen(title = "BLOCKED USERS", onBack = { nav.popBackStack() }, trailing = {}) {
        when {
            // The error only replaces the content when nothing is listed; a failed reload with
            // rows present keeps showing the old rows.
            error != null && blocked.isEmpty() -> {
                StreamInfo(error!!)
                Spacer(Modifier.height(10.dp))
                StreamButton("Try again", onClick = { load() })
            }
            blocked.isEmpty() -> StreamInfo("Nobody blocked. Block someone from their chat username or profile — their messages and comments vanish, and they're told nothing.")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                item { StreamSectionLabel("${blocked.size} blocked · instant and private to you") }
                // Keying by userId keeps each row's state attached to its user as rows are
                // removed.
                items(blocked, key = { it.userId }) { entry ->
                    StreamRow(entry.username ?: "User #${entry.userId}", top = 2.dp, bottom = 2.dp) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) { Avatar(entry.username, size = 21.dp) }
                        StreamButton(
                            if (entry.userId in busy) "Unblocking…" else "Unblock",
                            enabled = entry.userId !in busy,
                            onClick = { unblock(entry) },
                        )
                    }
                }
            }
        }
    }
}
