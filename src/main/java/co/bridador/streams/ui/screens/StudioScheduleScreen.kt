/*
 * Shows a channel's scheduled streams and lets the owner create, edit and cancel them.
 * StudioScheduleScreen keeps its list, error, editor and notice values in MutableState holders and
 * passes them to plain helpers: load fetches the list, saveScheduledEvent creates or edits, and
 * CancelScheduledAction cancels, each reloading on success. ScheduleStreamDialog collects the
 * title, description and start time, and it gets save failures back through a callback.
 * ScheduleTimePicker turns a local date and time into UTC epoch millis in two steps. The editor
 * dialog is shown whenever the creating flag is set or an event is being edited.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.TextSec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.data.repo.StudioLogic
import co.bridador.streams.platform.epochMillis
import co.bridador.streams.platform.formatLocalDateTime
import co.bridador.streams.platform.utcOffsetMinutes
import co.bridador.streams.ui.theme.ButtonRadius
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.Positive
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.Surface1
import co.bridador.streams.ui.theme.TextHi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Studio → Scheduled: lists the channel's scheduled streams and opens [ScheduleStreamDialog]
 * to create a new one or edit an existing one.
 */
@Composable
fun StudioScheduleScreen(repo: SleeplessRepository, nav: NavHostController, channelId: Int) {
    // Each value is kept as a MutableState holder with a separate delegate, so the holder itself
    // can be handed to load, saveScheduledEvent and the action classes, which write to it outside
    // composition. A null list means nothing has loaded yet.
    val eventsState = remember { mutableStateOf<List<UpcomingEvent>?>(null) }
    val events by eventsState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val editingState = remember { mutableStateOf<UpcomingEvent?>(null) }
    var editing by editingState
    // Set to true by both the top-bar add icon and the list button. Together with editing, it
    // decides whether the editor dialog is open.
    val creatingState = remember { mutableStateOf(false) }
    var creating by creatingState
    val noticeState = remember { mutableStateOf<String?>(null) }
    val notice by noticeState
    // Fetches, saves and cancels all run in this scope, which is tied to the screen, rather than
    // in a LaunchedEffect's own scope.
    val scope = rememberCoroutineScope()

    // Keyed on channelId, so the first fetch runs on entry and runs again if the screen is reused
    // for another channel.
    LaunchedEffect(channelId) { load(scope, repo, channelId, eventsState, errorState) }

    Column(Modifier.fillMaxSize().background(Ink)) {
        SleeplessTopBar("SCHEDULED", onBack = { nav.popBackStack() }) {
            IconButton(onClick = { creating = true }) { GlyphAdd() }
        }
        // A success or failure line from the last save or cancel. It stays until a later save or
        // cancel replaces it.
        notice?.let {
            Text(
                it,
                Modifier.padding(16.dp),
                color = Positive,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        val list = events
        // Order matters. The error view appears only while no list exists, so once a list has
        // loaded, a failed reload keeps showing the old list and drops the error text.
        when {
            // error is a delegated String? that this branch has already checked as non-null, so it
            // is passed as the body.
            list == null && error != null -> StateMessage(
                title = "Couldn't load",
                body = error,
                actionLabel = "Try again",
                onAction = { load(scope, repo, channelId, eventsState, errorState) },
            )
            list == null -> LoadingBox()
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // The schedule button is the first item, so it scrolls with the list and also
                // shows when the list is empty.
                item {
                    PrimaryButton(
                        "Schedule a stream",
                        onClick = { creating = true },
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        leadingIcon = Icons.Filled.Add,
                    )
                }
                // An empty list still shows the button above plus this hint, not a blank screen.
                if (list.isEmpty()) {
                    item {
                        StateMessage(
                            title = "Build your schedule",
                            body = "Scheduled streams show up in your channel's upcoming events — " +
                                "viewers can set reminders too.",
                        )
                    }
                }
                // Keying by id keeps each row's remembered menu and delete flags tied to its event
                // across reloads. Ids must be unique, since LazyColumn rejects duplicate keys.
                items(list, key = { it.id }) { ev ->
                    var menuOpen by remember { mutableStateOf(false) }
                    // Per-row flag, so each event can open its own confirmation dialog from inside
                    // its list item.
                    var confirmDelete by remember { mutableStateOf(false) }
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            ScheduledEventRow(ev)
                        }
                        Box {
                            IconButton(onClick = { menuOpen = true }) { GlyphKebab() }
                            DropdownMenu(
                                expanded = menuOpen,
                                onDismissRequest = { menuOpen = false },
                                containerColor = Surface1,
                            ) {
                                // Closes the menu first, then sets editing to this event, which
                                // opens the dialog through the condition below the list.
                                DropdownMenuItem(
                                    text = { Text("Edit", color = TextHi) },
                                    onClick = {
                                        menuOpen = false
                                        OpenEditorAction(ev, editingState)()
                                    },
                                    leadingIcon = { GlyphSettings(modifier = Modifier.size(18.dp)) },
                                )
                                DropdownMenuItem(
                                    text = { Text("Delete", color = RedBright) },
                                    onClick = {
                                        menuOpen = false
                                        confirmDelete = true
                                    },
                                    leadingIcon = { GlyphTrash(modifier = Modifier.size(18.dp)) },
                                )
                            }
                        }
                    }
                    // The dialog does not close itself on confirm. Both callbacks clear
                    // confirmDelete, and the cancel request then runs in the screen scope.
                    if (confirmDelete) ConfirmDialog(
                        title = "Delete \"${ev.title ?: "this event"}\"?",
                        message = "This removes the event from your channel.",
                        confirmLabel = "Delete",
                        onDismiss = { confirmDelete = false },
                        onConfirm = {
                            confirmDelete = false
                            // Reloads so the cancelled event leaves the list.
                            CancelScheduledAction(scope, repo, ev, noticeState, channelId, eventsState, errorState)()
                        },
                    )
                }
            }
        }
    }

    // Opens for create when editing is null and for edit when it holds an event. Dismissing clears
    // both flags, so the next open starts from a new dialog state.
    if (creating || editing != null) ScheduleStreamDialog(
        initial = editing,
        onDismiss = { creating = false; editing = null },
        onSave = { title, desc, startMillis, done ->
            scope.launch {
                // editing is read when the coroutine runs. Null means the dialog was opened
                // through creating. On failure the dialog stays open and shows the message
                // through its callback, which also re-enables the save button.
                saveScheduledEvent(
                    startMillis, editingState, repo, channelId, title, desc, done,
                    creatingState, noticeState, scope, eventsState, errorState,
                )
            }
        },
    )
}

/** Loads the channel's scheduled streams into [events]. */
private fun load(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    channelId: Int,
    events: MutableState<List<UpcomingEvent>?>,
    error: MutableState<String?>,
) = scope.launch {
    // On success the list is replaced and any old error is cleared. On failure only the error is
    // set, so a list that has already loaded stays.
    try {
        events.value = repo.studio.scheduled(channelId).events
        error.value = null
    } catch (e: Throwable) {
        error.value = ApiErrors.message(e, "Couldn't load scheduled streams.")
    }
}

/**
 * Runs the create or edit for the editor dialog. done is the dialog's callback: null closes out
 * the busy state with no message, and a string is shown as an error.
 */
private suspend fun saveScheduledEvent(
    startMillis: Long?,
    editing: MutableState<UpcomingEvent?>,
    repo: SleeplessRepository,
    channelId: Int,
    title: String,
    desc: String?,
    done: (String?) -> Unit,
    creating: MutableState<Boolean>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    events: MutableState<List<UpcomingEvent>?>,
    error: MutableState<String?>,
) {
    // Null when no new time was picked. For an edit that passes null through to editScheduled.
    val start = startMillis?.let { StudioLogic.isoUtc(it) }
    // Read once, so the request branch and the success message agree even if editing changes while
    // the request runs.
    val ed = editing.value
    runCatching {
        if (ed != null) {
            repo.studio.editScheduled(ed.id, title, start, desc)
        } else {
            // A new event needs a start time; editing may keep the old one.
            val s = start ?: throw IllegalStateException("Pick a start time.")
            repo.studio.scheduleStream(channelId, title, s, desc)
        }
    }.onSuccess {
        // done runs first to reset the dialog's busy flag. Clearing both creating and editing then
        // removes the dialog from composition.
        done(null); creating.value = false; editing.value = null
        notice.value = if (ed != null) "Saved." else "Scheduled. Subscribers got a bell."
        // load starts its own coroutine, so this returns without waiting for the refreshed list.
        load(scope, repo, channelId, events, error)
    }.onFailure { done(ApiErrors.message(it, "Couldn't save.")) }
}

/**
 * A callable object that captures one event plus the screen's state holders. The row's confirm
 * button invokes it.
 */
private class CancelScheduledAction(
    private val scope: CoroutineScope,
    private val repo: SleeplessRepository,
    private val e: UpcomingEvent,
    private val notice: MutableState<String?>,
    private val channelId: Int,
    private val events: MutableState<List<UpcomingEvent>?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A failure writes its message to the same notice line that success uses, not to the
            // load error. The list is reloaded only on success.
            runCatching { repo.studio.cancelScheduled(e.id) }
                .onSuccess { notice.value = "Cancelled."; load(scope, repo, channelId, events, error) }
                .onFailure { notice.value = ApiErrors.message(it, "Couldn't cancel.") }
        }
    }
}

/**
 * Setting editing to the event is enough to open the editor, because the screen shows the dialog
 * whenever editing is non-null.
 */
private class OpenEditorAction(
    private val e: UpcomingEvent,
    private val editing: MutableState<UpcomingEvent?>,
) : () -> Unit {
    override fun invoke() { editing.value = e }
}

@Composable
private fun ScheduleStreamDialog(
    initial: UpcomingEvent?,
    onDismiss: () -> Unit,
    onSave: (title: String, description: String, startMillis: Long?, onError: (String?) -> Unit) -> Unit,
) {
    // Seeded once from the event being edited, or empty for a new one. Later changes to initial do
    // not reset these fields while the dialog stays composed.
    var title by remember { mutableStateOf(initial?.title.orEmpty()) }
    var description by remember { mutableStateOf(initial?.description.orEmpty()) }
    // Holds only a time the user has picked in this dialog. It is what onSave receives, so an edit
    // with no new pick sends null.
    var startMillis by remember { mutableStateOf<Long?>(null) }
    // When editing, falls back to the event's existing start time until a new one is picked.
    val pickedMillis = startMillis ?: UpcomingTime.parseIsoMillis(initial?.startAt)
    var picking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                when {
                    // Checks are ordered: a blank title, such as "   ", is reported before a
                    // missing start time.
                    title.isBlank() -> error = "Give it a title."
                    // Only a new event needs a picked time. When editing, the event's stored time
                    // stands in.
                    initial == null && startMillis == null -> error = "Pick a start time."
                    else -> {
                        // busy disables the confirm button until the save callback runs, so the
                        // same request cannot be sent twice.
                        busy = true
                        error = null
                        // The trailing lambda is the done callback that saveScheduledEvent calls
                        // with null or an error message.
                        onSave(title, description, startMillis) { msg ->
                            busy = false
                            error = msg
                        }
                    }
                }
            }, enabled = !busy) { Text(if (initial == null) "Schedule" else "Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (initial == null) "Schedule a stream" else "Edit scheduled stream", color = TextHi) },
        text = {
            Column {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it.take(140) },
                    label = { Text("Title") },
                    singleLine = true,
                    shape = RoundedCornerShape(ButtonRadius),
                    colors = brandFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("Description (optional)") },
                    minLines = 2,
                    shape = RoundedCornerShape(ButtonRadius),
                    colors = brandFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                SecondaryButton(
                    pickedMillis?.let(::formatLocalDateTime) ?: "Pick date and time",
                    onClick = { picking = true },
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = Icons.Filled.CalendarMonth,
                )
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = RedBright, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        containerColor = Surface1,
    )

    // The picker opens at pickedMillis, so an edit starts at the event's current time and a new
    // event starts from the picker's own default.
    if (picking) {
        ScheduleTimePicker(
            initialMillis = pickedMillis,
            onDismiss = { picking = false },
            onPicked = {
                startMillis = it
                picking = false
            },
        )
    }
}

/**
 * Date picker followed by a time picker; reports the chosen local date and time as UTC epoch
 * millis. Starts at [initialMillis] or an hour from now.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleTimePicker(
    initialMillis: Long?,
    onDismiss: () -> Unit,
    onPicked: (utcStartMillis: Long) -> Unit,
) {
    // With no start given, the default is one hour from now: 3_600_000 ms.
    val defaultStart = initialMillis ?: (epochMillis() + 3_600_000L)
    // Compose state holds LOCAL wall-clock so the pickers show what the user selects; the result
    // converts back to UTC below.
    val localStart = defaultStart + utcOffsetMinutes(defaultStart) * 60_000L
    // Plain division splits the local value into a midnight date and a time of day. With offset
    // -300 minutes and defaultStart 90_000_000, localStart is 72_000_000, which gives date 0, hour
    // 20 and minute 0. floorDiv and mod round toward negative infinity, so values before the epoch
    // still land on the right day.
    val dateState = rememberDatePickerState(initialSelectedDateMillis = localStart.floorDiv(86_400_000L) * 86_400_000L)
    val timeState = rememberTimePickerState(
        initialHour = (localStart.mod(86_400_000L) / 3_600_000L).toInt(),
        initialMinute = (localStart.mod(3_600_000L) / 60_000L).toInt(),
        is24Hour = false,
    )
    // Two steps in turn: 0 = date, 1 = time.
    var step by remember { mutableStateOf(0) }
    // The time step reads dateState, which is remembered outside this branch, so going Back keeps
    // the chosen date.
    if (step == 0) {
        // Dismissing or cancelling at this step ends the whole picker through onDismiss. Next does
        // nothing until a date is selected.
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = { if (dateState.selectedDateMillis != null) step = 1 }) { Text("Next") }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        ) { DatePicker(state = dateState) }
    } else {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = {
                    dateState.selectedDateMillis?.let { dateMillis ->
                        // The picked local wall-clock interpreted at the local offset, then
                        // converted to UTC.
                        val approx = dateMillis + timeState.hour * 3_600_000L + timeState.minute * 60_000L
                        // The offset is looked up at the chosen wall-clock value read as if it
                        // were UTC. That value is within a day of the real instant.
                        val offset = utcOffsetMinutes(approx)
                        // Nothing is reported if the date selection is null. Back returns to the
                        // date step without reporting.
                        onPicked(StudioLogic.localToUtcMillis(dateMillis, timeState.hour, timeState.minute, offset))
                    }
                }) { Text("Schedule") }
            },
            dismissButton = { TextButton(onClick = { step = 0 }) { Text("Back") } },
            title = { Text("Pick a time") },
            text = { TimePicker(state = timeState) },
            containerColor = Surface1,
        )
    }
}

/** One scheduled stream in the list: its title, local start time and state, reminders, description. */
@Composable
private fun ScheduledEventRow(e: UpcomingEvent) {
    // Describes the layout for one event: the title, a time and status line, an optional reminder
    // line, and an optional description.
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Text(
            e.title,
            color = TextHi,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(2.dp))
        // If startAt does not parse, the raw string is shown. A live event shows LIVE in red, and
        // any other event shows UpcomingTime.badge for that event.
        Kicker(
            (UpcomingTime.parseIsoMillis(e.startAt)?.let(::formatLocalDateTime) ?: e.startAt) +
                " · " + if (e.isLive) "LIVE" else UpcomingTime.badge(e),
            color = if (e.isLive) RedBright else TextMut,
        )
        // The reminder line appears only for a positive count. A count of zero hides it.
        if (e.reminderCount > 0) Kicker("${compactCount(e.reminderCount)} waiting", color = TextMut)
        // A description that is empty or only whitespace is hidden.
        if (e.description.isNotBlank()) {
            Text(
                e.description,
                color = TextSec,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A yes/no dialog whose confirm button is in red. */
@Composable
private fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Both buttons only invoke the callbacks. The caller must clear its own flag to close the
    // dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel, color = RedBright) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title, color = TextHi) },
        text = { Text(message, color = TextSec) },
        containerColor = Surface1,
    )
}

/**
 * Used alone in the top bar, so it carries a spoken description.
 */
@Composable
private fun GlyphAdd(modifier: Modifier = Modifier) =
    Icon(Icons.Filled.Add, contentDescription = "Schedule a stream", modifier = modifier, tint = TextHi)

@Composable
private fun GlyphKebab(modifier: Modifier = Modifier) =
    Icon(Icons.Filled.MoreVert, contentDescription = "More", modifier = modifier, tint = TextMut)

/**
 * No content description is given, because the menu item's text already names the action.
 */
@Composable
private fun GlyphSettings(modifier: Modifier = Modifier) =
    Icon(Icons.Filled.Settings, contentDescription = null, modifier = modifier, tint = TextHi)

@Composable
private fun GlyphTrash(modifier: Modifier = Modifier) =
    Icon(Icons.Filled.Delete, contentDescription = null, modifier = modifier, tint = RedBright)
