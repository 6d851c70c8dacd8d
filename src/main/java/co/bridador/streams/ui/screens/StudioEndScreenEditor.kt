/*
 * Edits one video's end screen. It loads the editor data for the video, keeps an editable list of
 * rows, lets each row's kind, target and offset change through dropdown fields and a slider, and
 * saves only once StudioLogic finds no problem. The top composable holds every piece of state in
 * MutableState values keyed by video id. Row edits and removals arrive through index-based
 * callbacks that replace the list and mark it dirty, which is what enables Save. The save itself
 * runs in saveEndScreenEditor, which writes the stored elements back into that same state and
 * clears dirty and saving.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.EndScreenEditor
import co.bridador.streams.data.model.EndScreenRow
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.data.repo.StudioLogic
import co.bridador.streams.ui.theme.Amber
import co.bridador.streams.ui.theme.ButtonRadius
import co.bridador.streams.ui.theme.Line
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.Surface1
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.brandCard
import kotlinx.coroutines.launch

/**
 * The end-screen editor of one video: up to the limit's number of elements (a video, a
 * playlist, subscribe, or best for viewer), each shown for its last seconds; StudioLogic checks
 * them before they are saved. [onSaved] gets the saved element count.
 */
@Composable
fun StudioEndScreenEditor(
    repo: SleeplessRepository,
    videoId: Int,
    modifier: Modifier = Modifier,
    onSaved: (Int) -> Unit,
) {
    // Null until the first load succeeds. All five states are keyed by videoId, so switching
    // videos starts fresh.
    val data = remember(videoId) { mutableStateOf<EndScreenEditor?>(null) }
    val rows = remember(videoId) { mutableStateOf<List<EndScreenRow>>(emptyList()) }
    // Gates the Save button; true after any add, change or removal.
    val dirty = remember(videoId) { mutableStateOf(false) }
    val error = remember(videoId) { mutableStateOf<String?>(null) }
    val saving = remember(videoId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A failed load leaves data null, so the column shows only the error text.
    LaunchedEffect(videoId) {
        runCatching { repo.studio.endScreen(videoId) }
            .onSuccess { data.value = it; rows.value = it.elements; dirty.value = false }
            .onFailure { error.value = ApiErrors.message(it, "Couldn't load the end screen.") }
    }
    Column(modifier.fillMaxWidth()) {
        Kicker("End screen", color = Amber)
        Spacer(Modifier.height(6.dp))
        val editor = data.value
        if (editor == null) {
            Text(error.value ?: "Loading…", color = if (error.value != null) RedBright else TextMut, style = MaterialTheme.typography.bodySmall)
            // Ends the column early, so nothing below draws until the editor data exists.
            return@Column
        }
        val limits = editor.limits
        // Offsets are shown as whole seconds; limits of 5.0 and 20.0 read "5 to 20".
        Text(
            "Up to ${limits.maxElements} elements, each shown for the last ${limits.minOffset.toInt()} to " +
                "${limits.maxOffset.toInt()} seconds of the video.",
            color = TextMut, style = MaterialTheme.typography.bodySmall,
        )
        // Each callback captures its index: a change writes a copy of the list with that slot
        // replaced, and a removal filters that index out, so the state always receives a new list.
        rows.value.forEachIndexed { i, row ->
            Spacer(Modifier.height(8.dp))
            EndScreenRowEditor(
                row, editor, videoId,
                onChange = { changed ->
                    rows.value = rows.value.toMutableList().also { it[i] = changed }
                    dirty.value = true
                },
                onRemove = {
                    rows.value = rows.value.filterIndexed { j, _ -> j != i }
                    dirty.value = true
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        // The add button disappears once the row count reaches the limit, so adding can't exceed
        // it.
        if (rows.value.size < limits.maxElements) {
            SecondaryButton(
                "Add an element",
                onClick = {
                    rows.value = rows.value + EndScreenRow(kind = StudioLogic.nextKind(rows.value), offset = limits.defaultOffset)
                    dirty.value = true
                },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Filled.Add,
            )
            Spacer(Modifier.height(8.dp))
        }
        error.value?.let {
            Text(it, color = RedBright, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
        }
        PrimaryButton(
            "Save end screen",
            onClick = {
                val problem = StudioLogic.endScreenProblem(rows.value, limits, editor.length, videoId)
                if (problem != null) {
                    error.value = problem
                } else {
                    error.value = null
                    saving.value = true
                    // Runs on this composable's scope and gets the state holders themselves, so
                    // the save can update them when it finishes.
                    scope.launch { saveEndScreenEditor(repo, videoId, rows, editor, onSaved, data, dirty, error, saving) }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = dirty.value,
            busy = saving.value,
        )
    }
}

/** One element: its kind, its target (a video or playlist), how long before the end it shows. */
@Composable
private fun EndScreenRowEditor(
    row: EndScreenRow,
    editor: EndScreenEditor,
    videoId: Int,
    onChange: (EndScreenRow) -> Unit,
    onRemove: () -> Unit,
) {
    // The allowed kinds and the offset range both come from these limits.
    val limits = editor.limits
    Column(Modifier.fillMaxWidth().brandCard().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PickerField(
                "Element",
                StudioLogic.KIND_LABELS[row.kind] ?: row.kind,
                limits.kinds.filter { it in StudioLogic.KIND_LABELS }.map { it to StudioLogic.KIND_LABELS.getValue(it) },
                Modifier.weight(1f),
            ) { kind -> if (kind != row.kind) onChange(row.copy(kind = kind, targetId = null, label = "")) }
            IconButton(onClick = onRemove) { Icon(Icons.Filled.Close, contentDescription = "Remove", tint = TextMut) }
        }
        // Kinds other than video and playlist show no target picker.
        when (row.kind) {
            "video" -> {
                // The end screen can't point at the video it is on.
                val videos = editor.options.videos.filter { it.id != videoId }
                Spacer(Modifier.height(6.dp))
                PickerField(
                    "Video",
                    videos.firstOrNull { it.id == row.targetId }?.title ?: row.label.ifBlank { "Pick a video" },
                    videos.map { it.id to it.title.ifBlank { "Untitled" } },
                ) { onChange(row.copy(targetId = it)) }
            }
            "playlist" -> {
                val playlists = editor.options.playlists
                Spacer(Modifier.height(6.dp))
                PickerField(
                    "Playlist",
                    playlists.firstOrNull { it.id == row.targetId }?.title ?: row.label.ifBlank { "Pick a playlist" },
                    playlists.map { it.id to "${it.title} (${it.count})" },
                ) { onChange(row.copy(targetId = it)) }
            }
        }
        Spacer(Modifier.height(6.dp))
        Kicker("Shows for the last ${row.offset.toInt()} seconds", color = TextMut)
        Slider(
            value = row.offset.toFloat(),
            onValueChange = { onChange(row.copy(offset = it.toInt().toDouble())) },
            valueRange = limits.minOffset.toFloat()..limits.maxOffset.toFloat(),
            colors = SliderDefaults.colors(thumbColor = SleeplessRed, activeTrackColor = SleeplessRed, inactiveTrackColor = Line),
        )
    }
}

/** A read-only field that opens a menu of [options] (key to label) and reports the picked key. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun <T> PickerField(
    label: String,
    value: String,
    options: List<Pair<T, String>>,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    // Each field keeps its own open state.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it },
        modifier = modifier.fillMaxWidth(),
    ) {
        // The menu box's content holds the field's arguments and forwards them to
        // endScreenPickerFieldMenu.
        endScreenPickerFieldMenu(label, value, expanded, options, onSelect)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> ExposedDropdownMenuBoxScope.endScreenPickerFieldMenu(
    label: String,
    value: String,
    expanded: MutableState<Boolean>,
    options: List<Pair<T, String>>,
    onSelect: (T) -> Unit,
) {
    // Read-only with an ignored onValueChange. The PrimaryNotEditable anchor makes a tap on the
    // field open the menu.
    OutlinedTextField(
        value = value,
        onValueChange = {},
        readOnly = true,
        singleLine = true,
        label = { Text(label) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        shape = RoundedCornerShape(ButtonRadius),
        colors = brandFieldColors(),
        modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
    )
    // Dismissing the menu by tapping outside it just closes it.
    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false },
        containerColor = Surface1,
    ) {
        // Choosing an item closes the menu first, then reports that item's key.
        options.forEach { (key, text) ->
            DropdownMenuItem(
                text = { Text(text, color = TextHi) },
                onClick = {
                    expanded.value = false
                    onSelect(key)
                },
            )
        }
    }
}

/**
 * Saves the current rows as the video's end screen and adopts the elements the save returns.
 */
private suspend fun saveEndScreenEditor(
    repo: SleeplessRepository,
    videoId: Int,
    rows: MutableState<List<EndScreenRow>>,
    editor: EndScreenEditor,
    onSaved: (Int) -> Unit,
    data: MutableState<EndScreenEditor?>,
    dirty: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // runCatching catches every exception, so a failed save only sets error and never throws here.
    runCatching { repo.studio.saveEndScreen(videoId, rows.value) }
        .onSuccess { saved ->
            // Adopt the saved elements; the rest of the editor stays as it was.
            data.value = editor.copy(elements = saved.elements)
            // Rows take the returned elements, so the editor shows what the save stored.
            rows.value = saved.elements
            // Save is disabled again until the next edit.
            dirty.value = false
            // Receives the saved element count, e.g. 3 for three elements.
            onSaved(saved.elements.size)
        }
        .onFailure { error.value = ApiErrors.message(it, "Couldn't save the end screen.") }
    // Runs after either outcome, so saving always clears.
    saving.value = false
}
