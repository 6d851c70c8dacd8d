/*
 * Shows a bottom sheet where the user ticks which watch lists hold one video, toggles that
 * membership through the repository, and can create a new list that receives the video at once.
 * WatchLaterSheet owns all mutable state and hands it as MutableState holders to loadLists,
 * toggleList and createList. Those functions launch on the sheet's remembered coroutine scope and
 * write their results back into the same holders. SheetState drives the body: Loading, Unavailable
 * when the server lacks the routes, Failed with a retry, or Ready with the lists and the ids of
 * lists that already contain the video. Toggles change Ready before the server answers, mark the
 * list id busy meanwhile, and roll back on failure; the small classes at the end wire each lazy
 * row to its own toggle callback.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.WatchList
import co.bridador.streams.data.model.WatchLists
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.line
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Body and title of the Unavailable state, shown instead of an error when the Watch Later routes
 * are missing.
 */
const val WATCH_LATER_SOON_BODY = "Saving videos to lists needs a server update. Everything else works as usual."
const val WATCH_LATER_SOON_TITLE = "Watch Later is coming to this server soon"

/**
 * Null unless a provider supplies a callback taking an Int; being static, a change to the provided
 * value recomposes everything under the provider rather than only its readers.
 */
val LocalSaveToList = staticCompositionLocalOf<((Int) -> Unit)?> { null }

/**
 * "Save to…" sheet: check the lists this video belongs to, toggle them in
 * place, or create a new one.
 *
 * On a server without the Watch Later routes the sheet shows a single
 * "coming soon" state instead of an error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchLaterSheet(
    repo: SleeplessRepository,
    videoId: Int,
    onDismiss: () -> Unit,
    /** Called after each successful membership change with the new saved set. */
    onChanged: (Set<Int>) -> Unit = {},
) {
    // Keyed on videoId, so opening the sheet for another video resets it to Loading, while the
    // holders below are not keyed and keep their values.
    val state = remember(videoId) { mutableStateOf<SheetState>(SheetState.Loading) }
    // Ids of lists with a toggle request in flight; a row whose id is here shows a spinner and
    // ignores taps.
    val busyIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val rowError = remember { mutableStateOf<String?>(null) }
    // Switches the footer between the "New list" row and the name field.
    val creating = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val createBusy = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Runs on first composition and again whenever videoId changes; loadLists only sets Loading
    // and launches on the remembered scope, so this effect returns at once.
    LaunchedEffect(videoId) { loadLists(scope, state, repo, videoId) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp),
        containerColor = surface1,
        contentColor = textHi,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // Navigation-bar and IME padding keep the new-list field above the system bar and the
        // on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.size(7.dp).background(sleeplessRed))
                Spacer(modifier = Modifier.width(10.dp))
                GlitchText("SAVE TO…", style = MaterialTheme.typography.titleLarge)
            }
            HorizontalDivider(color = line)

            val current = state.value
            when (current) {
                SheetState.Loading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = sleeplessRed, strokeWidth = 3.dp) }
                }

                SheetState.Unavailable -> {
                    StateMessage(
                        WATCH_LATER_SOON_TITLE,
                        WATCH_LATER_SOON_BODY,
                        icon = Icons.Filled.Schedule,
                        ctaLabel = "Close",
                        onCta = onDismiss,
                    )
                }

                is SheetState.Failed -> {
                    // The retry goes back through loadLists, which shows Loading again before
                    // refetching.
                    StateMessage(
                        "Couldn't load your lists",
                        current.message,
                        ctaLabel = "Try again",
                        onCta = { loadLists(scope, state, repo, videoId) },
                    )
                }

                is SheetState.Ready -> {
                    // Capped at 420dp so a long set of lists scrolls inside the sheet and the
                    // footer stays reachable.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 420.dp),
                    ) {
                        val lists = current.lists
                        // Keys are list ids, so a row's remembered toggle stays with its list when
                        // createList appends a new list; every content type is null.
                        items(
                            count = lists.size,
                            key = WatchLaterSheetKeyOf({ it.id }, lists),
                            contentType = WatchLaterSheetContentType(WatchLaterSheetNullContentType, lists),
                        ) { index ->
                            WatchLaterSheetItemContent(
                                lists, current, state, scope, repo, videoId, onChanged, busyIds, rowError,
                            )(this, index)
                        }
                    }
                    // Shows the last toggle failure under the lists; toggleList clears it when the
                    // next toggle starts.
                    rowError.value?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                            color = redBright,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // New list row at the foot of the sheet; creating a list
                    // also adds the video to it.
                    HorizontalDivider(modifier = Modifier.padding(top = 4.dp), color = line)
                    // The name field replaces this row while creating is true; onCancel or a
                    // successful create switches back.
                    if (!creating.value) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp)
                                .clickable {
                                    // Opening the field clears any error left from an earlier
                                    // failed create; a name typed before a cancel was already
                                    // cleared by onCancel.
                                    creating.value = true
                                    createError.value = null
                                }
                                .padding(horizontal = 20.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Add, contentDescription = null, tint = redBright)
                            Spacer(modifier = Modifier.width(16.dp))
                            Text("New list", color = textHi, style = MaterialTheme.typography.titleMedium)
                        }
                    } else {
                        NewListField(
                            value = newName.value,
                            onValueChange = { newName.value = it.take(WatchLists.MAX_NAME); createError.value = null },
                            error = createError.value,
                            busy = createBusy.value,
                            onCreate = {
                                createList(
                                    scope, newName, createError, createBusy, repo, videoId,
                                    onChanged, state, creating,
                                )
                            },
                            onCancel = {
                                creating.value = false
                                newName.value = ""
                                createError.value = null
                            },
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }
        }
    }
}

/**
 * Draws one list with its checkbox, name, count line and an in-flight spinner; the row and the
 * checkbox both call the same onToggle.
 */
@Composable
private fun ListCheckRow(
    list: WatchList,
    checked: Boolean,
    busy: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // Minimum touch height for the row.
            .heightIn(min = 56.dp)
            // clickable before padding, so the padded area is part of the
            // touch target.
            .clickable(enabled = !busy, onClick = onToggle)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new checked value is ignored; toggleList picks add or remove from the saved set, so
        // a tap on the box and a tap on the row act alike.
        Checkbox(
            checked = checked,
            onCheckedChange = { onToggle() },
            enabled = !busy,
            colors = CheckboxDefaults.colors(
                checkedColor = sleeplessRed,
                uncheckedColor = textMut,
                checkmarkColor = Color.White,
                disabledCheckedColor = sleeplessRed.copy(alpha = 0.6f),
            ),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                list.name,
                color = textHi,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Default marker plus the list's video count.
            Kicker(
                text = (if (list.isDefault()) "Default · " else "") +
                    "${list.count} video" + if (list.count == 1) "" else "s",
                color = textMut,
            )
        }
        // Spinner shown while this list's request runs, matching the disabled row and checkbox.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(18.dp)
                    .padding(end = 4.dp),
                color = sleeplessRed,
                strokeWidth = 2.dp,
            )
            Spacer(modifier = Modifier.width(12.dp))
        }
    }
}

@Composable
private fun NewListField(
    value: String,
    onValueChange: (String) -> Unit,
    error: String?,
    busy: Boolean,
    onCreate: () -> Unit,
    onCancel: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // Focus is requested once when the field enters composition; runCatching stops a failed focus
    // request from throwing out of the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = { Text("List name") },
            singleLine = true,
            isError = error != null,
            supportingText = {
                if (error != null) {
                    Text(error, color = redBright)
                } else {
                    // Counts the trimmed name, so "  Gym " shows 3 against the limit.
                    Text("${value.trim().length}/${WatchLists.MAX_NAME}", color = textMut)
                }
            },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Done,
            ),
            // The IME's Done action creates the list, like the Create button.
            keyboardActions = KeyboardActions(onDone = { onCreate() }),
            shape = RoundedCornerShape(buttonRadius),
            colors = brandFieldColors(),
            modifier = Modifier
                .fillMaxWidth()
                // Focused when the field first appears.
                .focusRequester(focus),
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is disabled while a create runs, so the field cannot close under a pending
            // request.
            SecondaryButton("Cancel", onCancel, Modifier.weight(1f), enabled = !busy)
            // The IME Done action calls onCreate even when this button is disabled, so createList
            // checks the name and the busy flag itself.
            PrimaryButton(
                text = "Create",
                onClick = onCreate,
                modifier = Modifier.weight(1f),
                enabled = value.isNotBlank(),
                busy = busy,
                icon = Icons.AutoMirrored.Filled.PlaylistAdd,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Actions
// ---------------------------------------------------------------------------

private fun loadLists(
    scope: CoroutineScope,
    state: MutableState<SheetState>,
    repo: SleeplessRepository,
    videoId: Int,
) {
    // Set before launching so a retry from Failed shows the spinner at once.
    state.value = SheetState.Loading
    scope.launch {
        // Any exception from either fetch ends up here, since loadSheetReady runs both inside
        // coroutineScope.
        val loaded = runCatching { loadSheetReady(repo, videoId) }
        state.value = loaded.fold(
            onSuccess = { it },
            onFailure = { error ->
                // A missing route means the server has no Watch Later yet.
                if (ApiErrors.isRouteMissing(error)) {
                    // A missing route gives the "coming soon" state with no retry, unlike other
                    // errors.
                    SheetState.Unavailable
                } else {
                    SheetState.Failed(
                        ApiErrors.message(error, "Couldn't load your lists."),
                    )
                }
            },
        )
    }
}

private fun toggleList(
    scope: CoroutineScope,
    state: MutableState<SheetState>,
    busyIds: MutableState<Set<Int>>,
    rowError: MutableState<String?>,
    repo: SleeplessRepository,
    videoId: Int,
    onChanged: (Set<Int>) -> Unit,
    list: WatchList,
) {
    // Toggles only apply in Ready; in Loading, Failed or Unavailable this call does nothing.
    val current = state.value as? SheetState.Ready ?: return
    // A second tap on a list whose request is still running is dropped, so one list never has two
    // calls in flight.
    if (list.id in busyIds.value) return
    // Direction comes from the current saved set: a list id not in it means add, otherwise remove.
    val adding = list.id !in current.saved

    // Optimistic: the check and the count change before the server answers.
    state.value = current.toggled(list, adding)
    // The id stays busy until the launched call finishes, on success or failure.
    busyIds.value = busyIds.value + list.id
    rowError.value = null

    scope.launch {
        val result = runCatching {
            // Membership is sent for this one list and video; the call's result may carry the list
            // with its server-side count.
            if (adding) repo.addToWatchList(list.id, videoId)
            else repo.removeFromWatchList(list.id, videoId)
        }
        // On success the list's count is replaced by the server's, but only while the state is
        // still Ready; then onChanged receives the whole saved set as it now stands.
        if (result.isSuccess) {
            // Take the server's count from the list it returns, if any.
            result.getOrNull()?.list?.let { confirmed ->
                (state.value as? SheetState.Ready)?.let {
                    state.value = it.copy(
                        lists = it.lists.map { l ->
                            if (l.id == confirmed.id) l.copy(count = confirmed.count) else l
                        },
                    )
                }
            }
            (state.value as? SheetState.Ready)?.let { onChanged(it.saved) }
        } else {
            // Roll back and report the failure on the sheet.
            (state.value as? SheetState.Ready)?.let {
                // The inverse toggle is applied to the current Ready state rather than restoring a
                // snapshot, so changes to other rows made meanwhile survive; a count moved from 4
                // to 5 goes back to 4.
                state.value = it.toggled(list, !adding)
            }
            rowError.value = ApiErrors.message(
                result.exceptionOrNull()!!,
                if (adding) "Couldn't save to \"${list.name}\"." else "Couldn't remove it.",
            )
        }
        // Runs on both paths, re-enabling the row after the answer.
        busyIds.value = busyIds.value - list.id
    }
}

/**
 * Adds or removes the id from saved and moves that list's count by one; a count of 0 being removed
 * would give -1 and is held at 0.
 */
private fun SheetState.Ready.toggled(list: WatchList, adding: Boolean): SheetState.Ready {
    val newSaved = if (adding) saved + list.id else saved - list.id
    val newLists = lists.map {
        if (it.id == list.id) it.copy(count = (it.count + if (adding) 1 else -1).coerceAtLeast(0)) else it
    }
    return copy(lists = newLists, saved = newSaved)
}

/**
 * Validates the name, creates the list, adds the video to it, then appends the list to Ready as
 * saved or reloads if Ready is gone.
 */
private fun createList(
    scope: CoroutineScope,
    newName: MutableState<String>,
    createError: MutableState<String?>,
    createBusy: MutableState<Boolean>,
    repo: SleeplessRepository,
    videoId: Int,
    onChanged: (Set<Int>) -> Unit,
    state: MutableState<SheetState>,
    creating: MutableState<Boolean>,
) {
    // A Done while a create is still running sends nothing more.
    if (createBusy.value) return
    // validateName gives an error message for an unusable name or null for an accepted one; on a
    // message nothing is sent.
    WatchLists.validateName(newName.value)?.let {
        createError.value = it
        return
    }
    // Set before launching so a second Done or Create during the request returns at the busy
    // check.
    createBusy.value = true
    createError.value = null
    scope.launch {
        val result = runCatching {
            // When the create call returns no list, find the new one by name
            // in a fresh fetch before adding the video to it.
            val created = repo.createWatchList(newName.value)
                ?: run {
                    repo.watchLists().firstOrNull { it.name.equals(newName.value.trim(), ignoreCase = true) }
                }
                ?: error("The list was created but didn't come back. Pull to refresh.")
            // When the add call returns no list, the created list's count is raised by one
            // locally, so a new list with 0 videos shows 1.
            repo.addToWatchList(created.id, videoId).list
                ?: created.copy(count = created.count + 1)
        }
        if (result.isSuccess) {
            val created = result.getOrThrow()
            (state.value as? SheetState.Ready)?.let { current ->
                val newSaved = current.saved + created.id
                // The new list goes at the end and its id joins saved, so its row appears already
                // checked.
                state.value = current.copy(lists = current.lists + created, saved = newSaved)
                onChanged(newSaved)
            } ?: loadLists(scope, state, repo, videoId)
            // The field closes and the name clears only on success; after a failure the typed name
            // stays for another try.
            creating.value = false
            newName.value = ""
        } else {
            createError.value = ApiErrors.message(
                result.exceptionOrNull()!!,
                "Couldn't create the list.",
            )
        }
        // Cleared on both paths so Create and Cancel are enabled again.
        createBusy.value = false
    }
}

/**
 * The four states the sheet body switches on; Ready holds the lists and the ids of lists that
 * contain the video.
 */
private sealed interface SheetState {
    data object Unavailable : SheetState

    data object Loading : SheetState

    data class Failed(val message: String) : SheetState

    data class Ready(val lists: List<WatchList>, val saved: Set<Int>) : SheetState
}

/** Fetch lists + current memberships in parallel → the sheet's Ready state. */
private suspend fun CoroutineScope.loadSheetReady(
    repo: SleeplessRepository,
    videoId: Int,
): SheetState.Ready = coroutineScope {
    // Both fetches run at once; inside coroutineScope a failure in one cancels the other and
    // rethrows to loadLists.
    val lists = async { loadWatchLists(repo) }
    val saved = async { loadWatchListIds(repo, videoId) }
    SheetState.Ready(lists.await(), saved.await())
}

/**
 * Fetches all of the user's watch lists.
 */
private suspend fun loadWatchLists(repo: SleeplessRepository): List<WatchList> = repo.watchLists()

/**
 * Fetches the ids of the lists that already contain this video.
 */
private suspend fun loadWatchListIds(repo: SleeplessRepository, videoId: Int): Set<Int> = repo.videoWatchLists(videoId)

/// Row of one watch list: whether the video is saved in it, whether it is busy,
/// and a remembered toggle.
private class WatchLaterSheetItemContent(private val items: List<WatchList>, private val s: SheetState, private val state: MutableState<SheetState>, private val scope: CoroutineScope, private val repo: SleeplessRepository, private val videoId: Int, private val onChanged: ((Set<Int>) -> Unit), private val busyIds: MutableState<Set<Int>>, private val rowError: MutableState<String?>) {
    // Called from the Ready branch only, so the cast below to Ready holds for every row built
    // there.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val list = items[index]
        // Checked state comes from the Ready snapshot passed in, while busy below is read live
        // from busyIds.
        val saved = (s as SheetState.Ready).saved.contains(list.id)
        val busy = busyIds.value.contains(list.id)
        // The toggle is rebuilt when the WatchList changes, for example after a count update, so
        // toggleList gets the current list for its id and its error text.
        val onToggle = remember(state, scope, repo, videoId, onChanged, list) {
            WatchLaterSheetToggle(list, scope, state, busyIds, rowError, repo, videoId, onChanged)
        }
        ListCheckRow(list, saved, busy, onToggle)
    }
}

/// Toggles this video's membership in one watch list.
private class WatchLaterSheetToggle(private val list: WatchList, private val scope: CoroutineScope, private val state: MutableState<SheetState>, private val busyIds: MutableState<Set<Int>>, private val rowError: MutableState<String?>, private val repo: SleeplessRepository, private val videoId: Int, private val onChanged: ((Set<Int>) -> Unit)) : Function0<Unit> {
    /**
     * Forwards to toggleList with the holders captured for this row.
     */
    override fun invoke() {
        toggleList(scope, state, busyIds, rowError, repo, videoId, onChanged, list)
    }
}

/// Key of the item at an index.
private class WatchLaterSheetKeyOf(private val key: (WatchList) -> Any, private val items: List<WatchList>) : Function1<Int, Any> {
    /**
     * Maps an index to the key of the list at that index; the sheet keys by list id.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/// Content type of the item at an index.
private class WatchLaterSheetContentType(private val contentType: (WatchList) -> Any?, private val items: List<WatchList>) : Function1<Int, Any?> {
    /**
     * Maps an index to the content type of the list at that index.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/// Default content type of a list item: none.
private object WatchLaterSheetNullContentType : Function1<Any?, Nothing?> {
    /**
     * Gives every item the null content type, so all rows share one type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
