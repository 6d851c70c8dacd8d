/*
 * Shows the videos in one saved watch list and lets the user remove videos, rename the list or
 * delete it, all through the repository. WatchListScreen holds a ListState that load() fills from
 * repo.watchList, and every later edit goes through updateReady, which changes the state only
 * while it is Ready. Removal is optimistic: the row and the list's count drop at once, the server
 * call follows in the screen's coroutine scope, and a failure or an Undo puts the row back through
 * putBack. Each WatchRow, with its RowMenu, sits inside SwipeToRemove, so the swipe and the menu
 * call the same remove lambda. RenameDialog checks a name locally and stays open until the
 * caller's save succeeds or reports a message through its fail callback.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.clockLabel
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.model.WatchLists
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.cardRadius
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut

import coil3.compose.AsyncImage

import kotlinx.coroutines.launch

/**
 * The contents of one saved list. Swipe a row, or use its menu, to remove it (with an undo
 * snackbar). The list itself can be renamed or deleted from the top bar menu.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
fun WatchListScreen(
    repo: SleeplessRepository,
    nav: NavHostController,
    listId: Int,
) {
    // The single source of what the body shows; it starts as Loading and only load() or
    // updateReady replace it.
    var state by remember { mutableStateOf<ListState>(ListState.Loading) }
    // Controls the top bar's overflow menu; both menu items close it before opening their dialog.
    var menuOpen by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    // Set from the menu; the delete dialog is shown only while this is true and the state is
    // Ready.
    var confirmDelete by remember { mutableStateOf(false) }
    // True while deleteWatchList runs; it blocks Cancel and outside taps so the dialog can't close
    // mid-request.
    var deleting by remember { mutableStateOf(false) }
    // Shared by the removal, rename and delete flows; showSnackbar suspends the calling coroutine
    // until its message is dismissed or acted on.
    val snackbar = remember { SnackbarHostState() }
    // Coroutines launched here are cancelled when the screen leaves composition, so pending server
    // calls don't outlive it.
    val scope = rememberCoroutineScope()

    // Called on first composition and from "Try again"; the previous state stays visible until the
    // request finishes.
    fun load() {
        scope.launch {
            // The explicit ListState type in map widens Ready so getOrElse can return Gone or
            // Failed in the same expression.
            state =
                runCatching { repo.watchList(listId) }
                    .map<ListState, _> { ListState.Ready(it.list, it.videos) }
                    .getOrElse { e ->
                        if (ApiErrors.isNotFound(e)) {
                            // A not-found error gets its own state, which offers only a way back
                            // instead of a retry.
                            ListState.Gone
                        } else {
                            // Other errors keep a message for the Failed view, with the given text
                            // as fallback.
                            ListState.Failed(ApiErrors.message(e, "Couldn't load this list."))
                        }
                    }
        }
    }

    // Apply an edit to the delivered list, if any.
    fun updateReady(block: (ListState.Ready) -> ListState.Ready) {
        // Any other state (Loading, Gone, Failed) leaves the edit out silently, so late callbacks
        // can't revive a list that isn't shown.
        val ready = state as? ListState.Ready ?: return
        state = block(ready)
    }

    // Optimistically drop the row, then confirm with the server (restoring it on failure).
    fun remove(video: Video, index: Int) {
        // Shared by the failure path and Undo; it reinserts the video and adds one back to the
        // count.
        fun putBack() {
            updateReady { ready ->
                val videos = ready.videos.toMutableList()
                // The list may have shrunk since the removal, so the old index is clamped; a row
                // at index 5 returns at index 3 if only 3 rows remain.
                videos.add(index.coerceIn(0, videos.size), video)
                ready.copy(
                    list = ready.list.copy(count = ready.list.count + 1),
                    videos = videos,
                )
            }
        }

        // Optimistic — remove locally first (decrementing the list's count too)...
        updateReady {
            // The count never goes below zero: a count of 3 becomes 2, a count of 0 stays 0. The
            // minus removes the first element equal to the video.
            it.copy(
                list = it.list.copy(count = (it.list.count - 1).coerceAtLeast(0)),
                videos = it.videos - video,
            )
        }
        // Runs after the local removal has already redrawn the list, so the user sees the row gone
        // before the server answers.
        scope.launch {
            runCatching { repo.removeFromWatchList(listId, video.id) }
                .onFailure { e ->
                    // ...and restore it if the server refused.
                    putBack()
                    // The error snackbar follows putBack so the row is back in place while the
                    // message shows.
                    snackbar.showSnackbar(ApiErrors.message(e, "Couldn't remove it."))
                    // Ends the coroutine so no Undo snackbar is offered for a removal that never
                    // happened.
                    return@launch
                }
            // Suspends until the snackbar leaves; ActionPerformed means Undo was tapped, while a
            // timeout or the dismiss action ends the flow here.
            val result =
                snackbar.showSnackbar(
                    message = "Removed \"${video.title}\"",
                    actionLabel = "Undo",
                    withDismissAction = true,
                    duration = SnackbarDuration.Short,
                )
            // Undo re-adds it on the server, then puts it back where it was.
            if (result == SnackbarResult.ActionPerformed) {
                // The row is restored locally only after the server accepts the re-add; on failure
                // it stays removed and an error snackbar follows.
                runCatching { repo.addToWatchList(listId, video.id) }
                    .onSuccess { putBack() }
                    .onFailure { e -> snackbar.showSnackbar(ApiErrors.message(e, "Couldn't put it back.")) }
            }
        }
    }

    // Keyed on listId, so the list is fetched again if the same screen is given another id.
    LaunchedEffect(listId) {
        load()
    }

    // Snapshot for this composition; the title, overflow menu and both dialogs need a loaded list
    // and read it from here.
    val ready = state as? ListState.Ready

    // The outer Box lets the snackbar host float over the column at the bottom edge.
    Box(Modifier.fillMaxSize().background(ink)) {
        Column(Modifier.fillMaxSize()) {
            // Until the list is Ready the title falls back to the fixed label; once loaded it
            // shows the list's name in capitals.
            SleeplessTopBar(
                title = ready?.list?.name?.uppercase() ?: "WATCH LATER",
                onBack = { nav.popBackStack() },
            ) {
                // The overflow menu is offered only once there is a list to rename or delete.
                if (ready != null) {
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "List options", tint = textMut)
                        }
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                            containerColor = surface2,
                        ) {
                            DropdownMenuItem(
                                text = { Text("Rename", color = textHi) },
                                onClick = { menuOpen = false; renaming = true },
                                modifier = Modifier.heightIn(min = 48.dp),
                                leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null, tint = textMut) },
                            )
                            DropdownMenuItem(
                                text = { Text("Delete list", color = textHi) },
                                onClick = { menuOpen = false; confirmDelete = true },
                                modifier = Modifier.heightIn(min = 48.dp),
                                leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null, tint = redBright) },
                            )
                        }
                    }
                }
            }

            when (val s = state) {
                ListState.Loading ->
                    LazyColumn {
                        // Four placeholder rows stand in while the first load runs.
                        items(4) { WatchRowSkeleton() }
                    }
                ListState.Gone ->
                    StateMessage(
                        title = "This list isn't here any more",
                        body = "It may have been deleted, or Watch Later isn't on this server yet.",
                        actionLabel = "Go back",
                        onAction = { nav.popBackStack() },
                    )
                is ListState.Failed ->
                    StateMessage(
                        title = "Couldn't load this list",
                        body = s.message,
                        actionLabel = "Try again",
                        onAction = { load() },
                    )
                is ListState.Ready ->
                    if (s.videos.isEmpty()) {
                        // A list that loads with no videos, or is emptied by removals, shows this
                        // message instead of rows.
                        StateMessage(
                            title = "Nothing saved here yet",
                            body =
                                "Tap Save under any video, or long-press a video card, to add it to this list.",
                            icon = Icons.Filled.VideoLibrary,
                            actionLabel = "Browse videos",
                            onAction = {
                                nav.navigate("home") { popUpTo("home") { inclusive = true } }
                            },
                        )
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                            item {
                                // Singular for exactly one: 1 gives "1 video", 3 gives "3 videos".
                                Kicker(
                                    "${s.videos.size} video${if (s.videos.size == 1) "" else "s"} · swipe to remove",
                                    Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp),
                                    color = textMut,
                                )
                            }
                            // Rows are keyed by video id, so ids must be unique within the list;
                            // Compose's lazy lists reject duplicate keys.
                            itemsIndexed(s.videos, key = { _, video -> video.id }) {
                                index,
                                video,
                                ->
                                val removeRow = { remove(video, index) }
                                // The swipe and the row's menu share removeRow, so both paths call
                                // remove with the same index.
                                SwipeToRemove(onRemove = removeRow) {
                                    WatchRow(
                                        repo = repo,
                                        video = video,
                                        onClick = { nav.navigate(Dest.watchVideo(video.id)) },
                                        removing = false,
                                        onRemove = removeRow,
                                    )
                                }
                            }
                        }
                    }
            }
        }

        // Every snackbar in the screen, from removals, Undo and the delete failure, shows through
        // this host.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
        ) { data ->
            androidx.compose.material3.Snackbar(
                snackbarData = data,
                containerColor = surface2,
                contentColor = textHi,
                actionColor = redBright,
                shape = RoundedCornerShape(buttonRadius),
            )
        }
    }

    // The rename dialog needs the loaded name as its starting text, so it appears only while the
    // state is Ready.
    if (renaming && ready != null) {
        RenameDialog(
            initial = ready.list.name,
            onDismiss = { renaming = false },
            onSave = { name, fail ->
                scope.launch {
                    // On success the new name is applied locally and the dialog closes; on failure
                    // the message is handed back through fail and shows under the field.
                    runCatching { repo.renameWatchList(listId, name) }
                        .fold(
                            onSuccess = {
                                updateReady { r -> r.copy(list = r.list.copy(name = name)) }
                                renaming = false
                            },
                            onFailure = { fail(ApiErrors.message(it, "Couldn't rename this list.")) },
                        )
                }
            },
        )
    }

    // Opened from the overflow menu; closing it is blocked while deleting is set.
    if (confirmDelete && ready != null) {
        AlertDialog(
            onDismissRequest = { if (!deleting) confirmDelete = false },
            title = { Text("Delete \"${ready.list.name}\"?", color = textHi) },
            text = {
                Text(
                    "The list and its saved order are removed. The videos themselves aren't " +
                        "affected — they stay on the server, and in any other list they belong to.",
                    color = textMut,
                )
            },
            confirmButton = {
                PrimaryButton(
                    label = "Delete",
                    onClick = {
                        deleting = true
                        scope.launch {
                            // The dialog closes on either outcome; success also leaves the screen,
                            // since the list no longer exists.
                            runCatching { repo.deleteWatchList(listId) }
                                .onSuccess {
                                    confirmDelete = false
                                    nav.popBackStack()
                                }
                                .onFailure {
                                    // The dialog goes away before the snackbar, which suspends
                                    // this coroutine until it is dismissed.
                                    confirmDelete = false
                                    snackbar.showSnackbar(
                                        ApiErrors.message(it, "Couldn't delete the list."),
                                    )
                                }
                            // Reached after either branch; on the failure path only once the error
                            // snackbar has gone.
                            deleting = false
                        }
                    },
                    busy = deleting,
                )
            },
            dismissButton = {
                SecondaryButton(label = "Cancel", onClick = { confirmDelete = false }, enabled = !deleting)
            },
            containerColor = surface1,
            shape = RoundedCornerShape(cardRadius),
        )
    }
}

/**
 * One saved video: its thumbnail with the length, the title and channel, and the row menu. While
 * [removing] is set the row is dimmed and takes no taps.
 */
@Composable
private fun WatchRow(
    repo: SleeplessRepository,
    video: Video,
    onClick: () -> Unit,
    removing: Boolean,
    onRemove: () -> Unit,
) {
    // Keyed on the video id so a recycled row doesn't keep another video's thumbnail URL.
    var thumb by androidx.compose.runtime.remember(video.id) { mutableStateOf<String?>(null) }
    // Any error from resolving the URL leaves thumb null, and the row then shows the plain grey
    // frame.
    LaunchedEffect(video.id) { thumb = runCatching { repo.absolute(video.thumbnail) }.getOrNull() }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp)
            .alpha(if (removing) 0.5f else 1f)
            .clickable(enabled = !removing, onClick = onClick)
            .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 128dp wide 16:9 frame keeps every row the same size whether or not an image
        // loads.
        Box(
            Modifier.width(128.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(cardRadius)).background(surface2),
        ) {
            if (thumb != null) {
                AsyncImage(
                    model = thumb,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The length badge is left out when the length is zero or negative.
            if (video.length > 0) {
                Pill(clockLabel(video.length), modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp))
            }
        }
        Spacer(Modifier.width(12.dp))
        // The weight lets the text column take the space left between the thumbnail and the menu
        // button.
        Column(Modifier.weight(1f)) {
            Text(
                video.title,
                color = textHi,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Rows without a channel name show only the title.
            video.channelName?.let { Kicker(it, color = textMut, maxLines = 1) }
        }
        // The menu calls the same remove callback as the swipe.
        RowMenu(onRemove = onRemove, videoId = video.id)
    }
}

/**
 * A 3-dot row menu: remove, plus "Save to another list…" when a list picker is available.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
private fun RowMenu(
    onRemove: () -> Unit,
    videoId: Int,
) {
    // Each row keeps its own open flag, so opening one menu doesn't affect the others.
    var open by androidx.compose.runtime.remember { mutableStateOf(false) }
    // The save-to-list action comes from the composition rather than a parameter; when it is null
    // the extra item is left out.
    val saveTo = LocalSaveToList.current
    Box {
        IconButton(onClick = { open = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = "More actions", tint = textMut)
        }
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = surface2,
        ) {
            DropdownMenuItem(
                text = { Text("Remove", color = textHi) },
                onClick = { open = false; onRemove() },
                modifier = Modifier.heightIn(min = 48.dp),
                leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null, tint = redBright) },
            )
            // The menu closes before the action runs, in both items.
            if (saveTo != null) {
                DropdownMenuItem(
                    text = { Text("Save to another list…", color = textHi) },
                    onClick = { open = false; saveTo(videoId) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    leadingIcon = { Icon(Icons.Filled.Add, contentDescription = null, tint = textMut) },
                )
            }
        }
    }
}

/**
 * Swipe a row either way to remove it, using Material 3's swipe-to-dismiss.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
private fun SwipeToRemove(
    onRemove: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Remembered per row; each keyed item gets its own swipe state.
    val state =
        androidx.compose.material3.rememberSwipeToDismissBoxState(
            confirmValueChange = { value ->
                if (value != androidx.compose.material3.SwipeToDismissBoxValue.Settled) {
                    // Either direction counts: any value other than Settled removes the row and
                    // lets the swipe finish.
                    onRemove()
                    true
                } else {
                    // Returning false for Settled leaves the row in place.
                    false
                }
            },
            positionalThreshold = { it * 0.4f },
        )
    // The red background shows through only while the foreground row is dragged away.
    androidx.compose.material3.SwipeToDismissBox(
        state = state,
        backgroundContent = {
            val toStart =
                state.dismissDirection ==
                    androidx.compose.material3.SwipeToDismissBoxValue.EndToStart
            Row(
                modifier = Modifier.fillMaxSize().background(Color(0xFF2A0A0D)).padding(horizontal = 24.dp),
                horizontalArrangement = if (toStart) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Delete, contentDescription = null, tint = redBright)
                Spacer(Modifier.width(8.dp))
                Kicker("Remove", color = redBright)
            }
        },
        content = { Box(Modifier.background(ink)) { content() } },
    )
}

/**
 * A dialog for naming a list; the name is checked with [WatchLists.validateName] before it's saved.
 *
 * @param onSave hands back the typed name and a `fail` callback for the server's verdict, so a
 *   server-side rejection lands under the field instead of vanishing.
 */
@Suppress("ktlint:standard:function-naming")
@Composable
fun RenameDialog(
    initial: String,
    title: String = "Rename list",
    confirmLabel: String = "Save",
    onDismiss: () -> Unit,
    onSave: (name: String, fail: (message: String) -> Unit) -> Unit,
) {
    // Remembered without a key, so a later change to initial doesn't reset what the user has
    // typed.
    var name by androidx.compose.runtime.remember { mutableStateOf(initial) }
    // Holds either the local validation problem or the server's message; typing clears it.
    var error by androidx.compose.runtime.remember { mutableStateOf<String?>(null) }
    // Set while the caller's save runs; it blocks more submits, Cancel and outside taps.
    var busy by androidx.compose.runtime.remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(cardRadius)

    // Both the keyboard's Done and the confirm button come here, so they share the busy guard and
    // the checks.
    fun submit() {
        // A Done while the save is still running sends nothing more.
        if (busy) return
        // validateName returns a message when the name is unacceptable and null when it passes; a
        // message stops the save and shows under the field.
        val problem = WatchLists.validateName(name)
        if (problem != null) {
            error = problem
            return
        }
        // Success isn't handled here: the caller closes the dialog, which drops this state with
        // it.
        busy = true
        error = null
        // The caller receives the trimmed name, and the callback puts the dialog back in an
        // editable state with the message shown.
        onSave(name.trim()) { message ->
            busy = false
            error = message
        }
    }

    // The confirm button stays disabled for a blank name; input is capped at MAX_NAME characters,
    // and the counter shows the trimmed length, so "  ab " counts as 2.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(title, color = textHi) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(WatchLists.MAX_NAME); error = null },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(buttonRadius),
                label = { Text("List name") },
                isError = error != null,
                supportingText = {
                    Text(
                        error ?: "${name.trim().length}/${WatchLists.MAX_NAME}",
                        color = if (error != null) redBright else textMut,
                    )
                },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                colors = brandFieldColors(),
            )
        },
        confirmButton = { PrimaryButton(label = confirmLabel, onClick = { submit() }, enabled = name.isNotBlank(), busy = busy) },
        dismissButton = { SecondaryButton(label = "Cancel", onClick = onDismiss, enabled = !busy) },
        containerColor = surface1,
        shape = shape,
    )
}
