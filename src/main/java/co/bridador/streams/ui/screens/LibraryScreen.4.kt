package co.bridador.streams.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The retry re-runs load with every state holder the screen fills, not only channels.
 */
@Composable
private fun ChannelsErrorItem(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    error: MutableState<String?>,
    lists: MutableState<List<UserList>>,
    me: MutableState<MeUser?>,
    avatarUrl: MutableState<String?>,
    channels: MutableState<List<LibraryChannel>>,
    item: LazyItemScope,
) = with(item) {
    // The retry handler is kept across recompositions and rebuilt only when scope or repo changes.
    StateMessage(
        title = "Couldn't load your channels",
        body = error.value,
        actionLabel = "Try again",
        onAction = remember(scope, repo) { { load(scope, repo, lists, me, avatarUrl, channels, error) } },
    )
}

private fun createList(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    creatingList: MutableState<Boolean>,
    lists: MutableState<List<UserList>>,
    name: String,
    done: (ok: Boolean) -> Unit,
) {
    // This returns before the list exists, so any result reaches the caller only through done.
    scope.launch {
        createListAndRefresh(repo, name, done, creatingList, scope, lists)
    }
}
