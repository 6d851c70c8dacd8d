package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.User
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.localPlatform
import co.bridador.streams.ui.theme.cream
import co.bridador.streams.ui.theme.ink

/** Loading state of the Library's lists. */
private sealed interface ListsState {
    data object Loading : ListsState
    data class Failed(val message: String) : ListsState
    data class Ready(val data: ListsWithItems) : ListsState
}

/**
 * The Library: profile, channels and lists, with a settings action in the top bar.
 */
@Composable
fun LibraryScreen(repo: SleeplessRepository, nav: NavHostController) {
    var me by remember { mutableStateOf<User?>(null) }
    var avatarUrl by remember { mutableStateOf<String?>(null) }
    var followedChannels by remember { mutableStateOf<List<Channel>?>(null) }
    var editingChannel by remember { mutableStateOf<Channel?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var listState by remember { mutableStateOf<ListsState>(ListsState.Loading) }
    var creatingList by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Stays false until the availability check for the first channel succeeds.
    var analyticsOk by remember { mutableStateOf(false) }

    // Analytics availability is checked against the first channel.
    LaunchedEffect(followedChannels) {
        // A null list (not loaded yet) or an empty one skips the check, so analyticsOk stays
        // false. A new list restarts the effect and cancels any check still running.
        followedChannels?.firstOrNull()?.let { channel ->
            analyticsOk = repo.analytics.available(channel.id)
        }
    }

    fun load() = loadLibrary(scope, repo, { listState = it }, { me = it }, { avatarUrl = it }, { followedChannels = it }, { error = it },)

    // The Unit key runs the first load only once per entry into composition. Later reloads come
    // from the editor's back action and the body's callback.
    LaunchedEffect(Unit) { load() }

    // The channel manage editor takes over; its back returns to the Library and reloads it.
    editingChannel?.let { ch ->
        ChannelManageEditor(repo, nav, ch) {
            // Clearing the channel first brings the Library back, and the reload then picks up any
            // changes made in the editor.
            editingChannel = null
            load()
        }
        // This early return means the Library layout is not composed while a channel is being
        // edited. The state above is declared before it, so it stays remembered.
        return
    }

    val downloadsOn = localPlatform.current.downloads.supported

    Column(Modifier.fillMaxSize().background(ink), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SleeplessTopBar(
            title = "YOU",
            trailing = {
                IconButton(onClick = { nav.navigate("settings") }) {
                    Icon(Icons.Default.Settings, "Settings", tint = cream, modifier = Modifier.size(22.dp))
                }
            },
        )

        // ----- scrolling body -----
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            lazyListContent(
                downloadsOn,
                avatarUrl,
                me,
                nav,
                repo,
                listState,
                { creatingList = it },
                scope,
                error,
                followedChannels,
                analyticsOk,
                { editingChannel = it },
                { load() },
            )
        }
    }
    // The dialog stays up while creatingList is true. The create action also gets the setter, so
    // it can close the dialog and update the lists.
    if (creatingList) {
        RenameDialog(
            initial = "",
            title = "New list",
            doneLabel = "Create",
            onDismiss = { creatingList = false },
            onConfirm = { name, done ->
                createListConfirm(
                    scope,
                    repo,
                    { creatingList = it },
                    { listState = it },
                    name,
                    done
                )
            },
        )
    }
}
