/*
 * Builds the studio editor for one video as a Compose screen that loads the video, lets the owner
 * edit and save it, and runs the thumbnail, publishing, premiere and delete actions against the
 * server. StudioVideoScreen owns the state holders, and a LaunchedEffect fills them from the first
 * load. After that, most successful server answers go through fill, which overwrites the form with
 * the returned video and looks up its thumbnail URL in the background. say and fail write the
 * single outcome line shown near the top, and busy flags disable controls while a request runs.
 * The top-level suspend helpers take those state holders as parameters because they run in the
 * screen's coroutine scope and write their results back into it.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.UpcomingTime
import co.bridador.streams.data.model.StudioHome
import co.bridador.streams.data.model.StudioLimits
import co.bridador.streams.data.model.StudioVideo
import co.bridador.streams.data.model.StudioVideoPatch
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.data.repo.StudioLogic
import co.bridador.streams.platform.PickedImage
import co.bridador.streams.platform.formatLocalDateTime
import co.bridador.streams.platform.rememberImagePicker
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.Amber
import co.bridador.streams.ui.theme.ButtonRadius
import co.bridador.streams.ui.theme.CardRadius
import co.bridador.streams.ui.theme.Ink
import co.bridador.streams.ui.theme.Line
import co.bridador.streams.ui.theme.Positive
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.SleeplessRed
import co.bridador.streams.ui.theme.Surface1
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Studio → one video (route `studio/video/{id}`): its details (title, description, topic, tags,
 * comments, AI disclosure), publishing and the Shorts shelf, the thumbnail from an image or a
 * frame, a premiere, the end screen, its analytics, and delete.
 */
@Composable
fun StudioVideoScreen(repo: SleeplessRepository, nav: NavHostController, id: Int) {
    // Stays null until a load succeeds; the when below uses that to choose between the error, the
    // loading box and the form. Keying on id resets it if the screen is reused for another video.
    val video = remember(id) { mutableStateOf<StudioVideo?>(null) }
    // These editable copies of the video's fields are keyed on id like video, and fill overwrites
    // all of them after every successful answer, so unsaved edits are lost when a publish toggle
    // or thumbnail change returns.
    val title = remember(id) { mutableStateOf("") }
    val description = remember(id) { mutableStateOf("") }
    val tags = remember(id) { mutableStateOf("") }
    val topicId = remember(id) { mutableStateOf<Int?>(null) }
    val allowComments = remember(id) { mutableStateOf(true) }
    // Holds one of the values from StudioLogic.AI_CHOICES once loaded; the radio rows compare
    // against it by equality.
    val ai = remember(id) { mutableStateOf("none") }
    val thumb = remember(id) { mutableStateOf("") }
    // Set to true before a thumbnail request starts and cleared by the helper when it ends,
    // whatever the outcome; while true it disables both thumbnail controls and shows the spinner.
    val thumbBusy = remember { mutableStateOf(false) }
    // The last outcome to show: its text, and whether it is an error.
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Read only while video is still null, so a load error shows only on a screen that has never
    // loaded.
    val loadError = remember { mutableStateOf<String?>(null) }
    // Topics and limits come with the studio home.
    val home = remember { mutableStateOf<StudioHome?>(null) }
    // True from the tap on Save until its request finishes; it drives the button's busy state.
    val saving = remember { mutableStateOf(false) }
    // Opens the premiere time picker that is drawn after the main column.
    val pickingPremiere = remember { mutableStateOf(false) }
    // Opens the delete confirmation dialog.
    val confirmDelete = remember { mutableStateOf(false) }
    // Requests launched here are cancelled when the screen leaves composition; fill also uses this
    // scope for its thumbnail URL lookup.
    val scope = rememberCoroutineScope()

    // Busy is set before the launch so the upload button disables at once; uploadThumbnail clears
    // it.
    val pickImage = rememberImagePicker { image ->
        thumbBusy.value = true
        // uploadThumbnail receives every form holder so it can refill the form from the server's
        // answer itself.
        scope.launch {
            uploadThumbnail(repo, id, image, scope, video, title, description, tags, topicId, allowComments, ai, thumb, message, thumbBusy)
        }
    }

    // The two calls run in order, so the home is fetched only after the video request has
    // succeeded or failed. A failed home load sets home to null, not an error.
    LaunchedEffect(id) {
        // On failure the server's message is shown, or the fallback text when there is none.
        runCatching { repo.studio.video(id) }
            .onSuccess { fill(scope, video, title, description, tags, topicId, allowComments, ai, repo, thumb, it) }
            .onFailure { loadError.value = ApiErrors.message(it, "Couldn't load this video.") }
        // Without the home the form keeps the default limits and offers no topics.
        home.value = runCatching { repo.studio.home() }.getOrNull()
    }

    // Sends one change on its own (publish, Short) and refills the form from the answer.
    fun patch(change: StudioVideoPatch, done: String) {
        // The switches show v's own flags, not local state, so a switch flips only once fill
        // stores the returned video; on failure it stays where it was and the error shows.
        scope.launch {
            runCatching { repo.studio.update(id, change) }
                .onSuccess {
                    // Refilling also overwrites any unsaved text edits with the server's values.
                    fill(scope, video, title, description, tags, topicId, allowComments, ai, repo, thumb, it)
                    say(message, done)
                }
                .onFailure { fail(message, it, "Couldn't change that.") }
        }
    }

    // The dialogs at the end of the function are drawn after this column, so they appear over it.
    Column(Modifier.fillMaxSize().background(Ink)) {
        SleeplessTopBar("EDIT VIDEO", onBack = { nav.popBackStack() })
        val v = video.value
        // The order matters: the error shows only when there is no video, and the loading box
        // covers both the first load and any time before an error arrives.
        when {
            v == null && loadError.value != null -> StateMessage(
                "Couldn't load this video", loadError.value,
                actionLabel = "Go back", onAction = { nav.popBackStack() },
            )
            v == null -> LoadingBox()
            else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the video's state as a chip, with the media line from StudioLogic
                    // beside it.
                    StateChip(v.state)
                    Spacer(Modifier.width(8.dp))
                    Kicker(StudioLogic.mediaLine(v.media, v.processing), color = TextMut, maxLines = 2)
                }
                // Only the latest outcome is kept, because each say or fail replaces it; errors
                // use RedBright and other outcomes use Positive.
                message.value?.let { (text, isError) ->
                    Spacer(Modifier.height(10.dp))
                    Text(text, color = if (isError) RedBright else Positive, style = MaterialTheme.typography.bodyMedium)
                }

                // ─── Thumbnail ───
                Spacer(Modifier.height(18.dp))
                Kicker("Thumbnail", color = Amber)
                Spacer(Modifier.height(6.dp))
                // The box keeps a 16:9 frame whether it shows the image, the placeholder icon or
                // the spinner.
                Box(
                    Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(CardRadius)).background(Surface2),
                    contentAlignment = Alignment.Center,
                ) {
                    // thumb is empty before the URL lookup returns and when thumbUrl gives null,
                    // which fill turns into an empty string; both cases show the placeholder icon.
                    if (thumb.value.isNotEmpty()) {
                        AsyncImage(fadeModel(thumb.value), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        Icon(Icons.Filled.Image, null, tint = TextMut)
                    }
                    // Drawn last inside the box, so the spinner sits over the image while a
                    // thumbnail change runs.
                    if (thumbBusy.value) CircularProgressIndicator(color = RedBright)
                }
                Spacer(Modifier.height(8.dp))
                // pickImage opens the platform picker; its callback starts the upload.
                SecondaryButton(
                    "Upload an image", onClick = pickImage, modifier = Modifier.fillMaxWidth(),
                    enabled = !thumbBusy.value, icon = Icons.Filled.Image,
                )
                // The frame chooser appears only for a positive length, since its slider range
                // runs from 0 to the length.
                if (v.length > 0.0) {
                    Spacer(Modifier.height(14.dp))
                    Kicker("Or pick a frame", color = TextMut)
                    Spacer(Modifier.height(6.dp))
                    // The callback gets the time of the large frame, not the live slider position,
                    // and marks the thumbnail busy before the request starts.
                    FrameScrubber(repo, id, v.length, enabled = !thumbBusy.value) { t ->
                        thumbBusy.value = true
                        scope.launch {
                            setThumbnailFromFrame(repo, id, t, message, scope, video, title, description, tags, topicId, allowComments, ai, thumb, thumbBusy)
                        }
                    }
                }

                // ─── Details ───
                Spacer(Modifier.height(18.dp))
                Kicker("Details", color = Amber)
                Spacer(Modifier.height(6.dp))
                // Until the home loads, or if it fails, the default StudioLimits apply.
                val limits = home.value?.limits ?: StudioLimits()
                // take cuts input to the limit as the user types or pastes, so with a titleMax of
                // 100 a 120-character paste keeps its first 100 characters.
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it.take(limits.titleMax) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Title") },
                    singleLine = true,
                    shape = RoundedCornerShape(ButtonRadius),
                    colors = brandFieldColors(),
                )
                Spacer(Modifier.height(10.dp))
                // The description is cut to descriptionMax in the same way as the title.
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it.take(limits.descriptionMax) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Description") },
                    minLines = 4,
                    shape = RoundedCornerShape(ButtonRadius),
                    colors = brandFieldColors(),
                )
                Spacer(Modifier.height(4.dp))
                Kicker("Tip: lines like \"0:00 Intro\" in the description become chapters", color = TextMut, maxLines = 2)
                Spacer(Modifier.height(10.dp))
                // Parsed again on every recomposition; Save sends this parsed list, not the raw
                // text, so the saved tags are exactly what parseTags produced.
                val parsedTags = StudioLogic.parseTags(tags.value)
                // Null means the tags are within tagsMax and tagMax. Any other value is shown as
                // the field's supporting text, marks the field as an error and disables Save.
                val tagsProblem = StudioLogic.tagsProblem(parsedTags, limits.tagsMax, limits.tagMax)
                // Tag text is never cut; the tag limits are checked only through tagsProblem.
                OutlinedTextField(
                    value = tags.value,
                    onValueChange = { tags.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Tags") },
                    supportingText = { Text(tagsProblem ?: "Separate tags with commas") },
                    isError = tagsProblem != null,
                    shape = RoundedCornerShape(ButtonRadius),
                    colors = brandFieldColors(),
                )
                Spacer(Modifier.height(6.dp))
                val topics = home.value?.topics.orEmpty()
                // The options are "No topic" (null) followed by the home's topics. If topicId
                // matches none of them, for example while the home is missing, the label reads "No
                // topic" but topicId keeps its value and Save still sends it.
                PickerField(
                    "Topic",
                    topics.firstOrNull { it.id == topicId.value }?.name ?: "No topic",
                    listOf<Pair<Int?, String>>(null to "No topic") + topics.map { it.id to it.name },
                ) { topicId.value = it }
                Spacer(Modifier.height(6.dp))
                // Only changes the local value; it reaches the server through Save.
                SwitchRow("Allow comments", null, allowComments.value) { allowComments.value = it }
                Spacer(Modifier.height(10.dp))
                Kicker("AI disclosure", color = Amber)
                Spacer(Modifier.height(4.dp))
                // One radio row for each triple in AI_CHOICES: the stored value, its label and a
                // help line.
                for ((value, label, help) in StudioLogic.AI_CHOICES) {
                    // The whole row is the selectable target with the radio-button role, so the
                    // RadioButton gets a null onClick and does not take clicks of its own.
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(ButtonRadius))
                            .selectable(selected = ai.value == value, role = Role.RadioButton, onClick = { ai.value = value })
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = ai.value == value,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = SleeplessRed, unselectedColor = TextMut),
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(label, color = TextHi, style = MaterialTheme.typography.bodyMedium)
                            Text(help, color = TextMut, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Sends every form field in one patch, with title and description trimmed. The
                // button is enabled only when the title is not blank and tagsProblem is null.
                PrimaryButton(
                    "Save changes",
                    onClick = {
                        saving.value = true
                        scope.launch {
                            runCatching {
                                repo.studio.update(
                                    id,
                                    StudioVideoPatch(
                                        title = title.value.trim(),
                                        description = description.value.trim(),
                                        topicId = topicId.value,
                                        tags = parsedTags,
                                        allowComments = allowComments.value,
                                        aiDisclosure = ai.value,
                                    ),
                                )
                            }
                                .onSuccess {
                                    // The form is refilled from the server's answer, so any change
                                    // the server made to the values shows up after saving.
                                    fill(scope, video, title, description, tags, topicId, allowComments, ai, repo, thumb, it)
                                    say(message, "Saved.")
                                }
                                .onFailure { fail(message, it, "Couldn't save the changes.") }
                            // Runs after either branch, so a failed save still clears the busy
                            // state.
                            saving.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = title.value.isNotBlank() && tagsProblem == null,
                    busy = saving.value,
                )

                // ─── Visibility ───
                Spacer(Modifier.height(18.dp))
                Kicker("Visibility", color = Amber)
                // Disabled while the video is processing or has a premiere set. A toggle sends a
                // patch with only published and shows a message that depends on the new value.
                SwitchRow(
                    "Published",
                    if (v.published) "Anyone can watch it." else "A draft: only you can see it.",
                    v.published,
                    enabled = !v.processing && v.premiere == null,
                ) { on -> patch(StudioVideoPatch(published = on), if (on) "Published." else "Back to a draft.") }
                // Copied to a local val so the null check on shorts holds inside the lambda.
                val shorts = v.shorts
                // The row shows for a video that is already a Short even if it is no longer
                // eligible, so it can still be turned off. With no shorts info the help line is
                // null.
                if (v.isShort || shorts?.eligible == true) {
                    SwitchRow(
                        "Show as a Short",
                        shorts?.let { "Vertical and up to ${it.maxSeconds} seconds; it shows in Shorts." },
                        v.isShort,
                    ) { on -> patch(StudioVideoPatch(showAsShort = on), if (on) "It shows in Shorts now." else "It no longer shows in Shorts.") }
                }

                // ─── Premiere ───
                Spacer(Modifier.height(18.dp))
                Kicker("Premiere", color = Amber)
                Spacer(Modifier.height(6.dp))
                // A premiere, when set, takes priority over the draft and published cases below.
                val premiere = v.premiere
                if (premiere != null) {
                    // If startAt does not parse as an ISO time, the raw string is shown as it is.
                    Text(
                        "Premieres " + (UpcomingTime.parseIsoMillis(premiere.startAt)?.let(::formatLocalDateTime) ?: premiere.startAt),
                        color = Amber, style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Unlike the other actions this sets no busy flag, so the button stays enabled
                    // while the request runs.
                    SecondaryButton(
                        "Cancel the premiere",
                        onClick = {
                            scope.launch {
                                cancelPremiere(repo, id, message, scope, video, title, description, tags, topicId, allowComments, ai, thumb)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else if (!v.published) {
                    // Reached only for a draft with no premiere set.
                    Text(
                        "Let the draft go public at a set time, with a countdown viewers can wait on.",
                        color = TextMut, style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Disabled while the video is processing; the time itself is chosen in the
                    // picker dialog below.
                    SecondaryButton(
                        "Schedule a premiere",
                        onClick = { pickingPremiere.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !v.processing,
                        icon = Icons.Filled.CalendarMonth,
                    )
                } else {
                    // Shown for a published video with no premiere.
                    Text("Only a draft can premiere.", color = TextMut, style = MaterialTheme.typography.bodySmall)
                }

                // ─── End screen ───
                Spacer(Modifier.height(18.dp))
                // The editor reports a count when it saves; zero is shown as removal and any other
                // number as a saved end screen.
                StudioEndScreenEditor(repo, id) { n ->
                    say(message, if (n == 0) "End screen removed." else "End screen saved.")
                }

                Spacer(Modifier.height(18.dp))
                // Opens the analytics destination for this video's id.
                SecondaryButton(
                    "Analytics",
                    onClick = { nav.navigate(Dest.analyticsVideo(id)) },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Filled.BarChart,
                )
                Spacer(Modifier.height(10.dp))
                // Only asks for confirmation; deleteVideo runs from the dialog.
                SecondaryButton(
                    "Delete video",
                    onClick = { confirmDelete.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Filled.Delete,
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The picker is closed before the request starts, so the choice is made once and the result
    // shows through message.
    if (pickingPremiere.value) {
        ScheduleTimePicker(
            initialMillis = null,
            onDismiss = { pickingPremiere.value = false },
            onPicked = { at ->
                pickingPremiere.value = false
                scope.launch {
                    // Passes the chosen epoch millis on to schedulePremiere.
                    schedulePremiere(repo, id, at, scope, video, title, description, tags, topicId, allowComments, ai, thumb, message)
                }
            },
        )
    }
    // Confirm closes the dialog and then launches the delete; on success the screen pops itself.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    scope.launch { deleteVideo(repo, id, nav, message) }
                }) { Text("Delete", color = RedBright) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
            title = { Text("Delete this video?", color = TextHi) },
            text = { Text("It leaves your channel for good.", color = TextMut) },
            containerColor = Surface1,
        )
    }
}

/**
 * The frame chooser: a strip of frames across the video and a scrubber for any moment; the
 * large frame is the one "Use this frame" sends.
 */
@Composable
private fun FrameScrubber(
    repo: SleeplessRepository,
    videoId: Int,
    length: Double,
    enabled: Boolean,
    onUse: (Double) -> Unit,
) {
    // The strip times are recomputed only when the length changes.
    val times = remember(length) { StudioLogic.frameTimes(length) }
    // at follows the slider live and starts at the first strip time; it is reset when the video id
    // changes.
    var at by remember(videoId) { mutableStateOf(times.first()) }
    // The shown frame follows the scrubber when a drag ends, not on every move.
    var shown by remember(videoId) { mutableStateOf(at) }
    // Null while the URL is loading or when the lookup failed, and then the large box shows only
    // its background.
    var frame by remember(videoId) { mutableStateOf<String?>(null) }
    // Runs again each time shown changes. A failed lookup sets frame to null, so the previous
    // image is cleared instead of staying up under a new time.
    LaunchedEffect(videoId, shown) { frame = runCatching { repo.studio.frameUrl(videoId, shown) }.getOrNull() }
    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(CardRadius)).background(Surface2),
        ) {
            frame?.let { AsyncImage(fadeModel(it), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            // The clock pill shows the time of the frame on display, which can lag the slider
            // during a drag.
            Pill(StudioLogic.clock(shown), modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp))
        }
        Spacer(Modifier.height(8.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), contentPadding = PaddingValues(vertical = 2.dp)) {
            // A tap on a tile sets both values, so the slider jumps to that time and the large
            // frame loads at once.
            items(times) { t ->
                FrameTile(repo, videoId, t, selected = t == shown) { at = t; shown = t }
            }
        }
        // During a drag only at changes; onValueChangeFinished copies it into shown, which starts
        // one frame lookup per drag instead of one per move.
        Slider(
            value = at.toFloat(),
            onValueChange = { at = it.toDouble() },
            onValueChangeFinished = { shown = at },
            valueRange = 0f..length.toFloat(),
            colors = SliderDefaults.colors(thumbColor = SleeplessRed, activeTrackColor = SleeplessRed),
        )
        // Shows the live slider time against the full length, both formatted by StudioLogic.clock.
        Kicker(StudioLogic.clock(at) + " / " + StudioLogic.clock(length), color = TextMut)
        Spacer(Modifier.height(6.dp))
        // Sends shown, the frame the user can see, never a time picked mid-drag; the parent
        // disables the button while a thumbnail change runs.
        PrimaryButton(
            "Use this frame",
            onClick = { onUse(shown) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        )
    }
}

/**
 * A single strip tile that looks up its own frame URL for time t. The lookup is keyed on the video
 * and the time, so scrolling the LazyRow back does not look it up again while the tile stays
 * remembered. A failed lookup leaves the tile blank, and the border turns red when the tile
 * matches the shown frame.
 */
@Composable
private fun FrameTile(repo: SleeplessRepository, videoId: Int, t: Double, selected: Boolean, onClick: () -> Unit) {
    var url by remember(videoId, t) { mutableStateOf<String?>(null) }
    LaunchedEffect(videoId, t) { url = runCatching { repo.studio.frameUrl(videoId, t) }.getOrNull() }
    Box(
        Modifier.width(96.dp).aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(4.dp))
            .background(Surface2)
            .border(2.dp, if (selected) SleeplessRed else Line, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick),
    ) {
        url?.let { AsyncImage(fadeModel(it), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** A labelled switch with an optional help line under the label. */
@Composable
private fun SwitchRow(
    label: String,
    help: String?,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    // The label column takes the weight, so the switch stays at the end and long help text wraps.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = TextHi, style = MaterialTheme.typography.bodyMedium)
            help?.let { Text(it, color = TextMut, style = MaterialTheme.typography.bodySmall) }
        }
        // The new value goes straight to the caller, and the switch only shows what the caller
        // passes back in checked.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = SleeplessRed, checkedThumbColor = Color.White),
        )
    }
}

/** Puts [v] into the form: the video, its fields, and (resolved in [scope]) its thumbnail URL. */
private fun fill(
    scope: CoroutineScope,
    video: MutableState<StudioVideo?>,
    title: MutableState<String>,
    description: MutableState<String>,
    tags: MutableState<String>,
    topicId: MutableState<Int?>,
    allowComments: MutableState<Boolean>,
    ai: MutableState<String>,
    repo: SleeplessRepository,
    thumb: MutableState<String>,
    v: StudioVideo,
) {
    // The video is stored first, so the form and its fields change in the same pass.
    video.value = v
    title.value = v.title
    description.value = v.description
    // The tag list is turned back into editable text, the form that parseTags reads on the next
    // Save.
    tags.value = StudioLogic.tagsText(v.tags)
    topicId.value = v.topicId
    allowComments.value = v.allowComments
    ai.value = v.aiDisclosure
    // The thumbnail URL is looked up in a separate coroutine, so fill returns before thumb changes
    // and the old image stays until the lookup ends; a null result becomes an empty string, which
    // shows the placeholder.
    scope.launch { thumb.value = repo.studio.thumbUrl(v).orEmpty() }
}

/** Shows [text] as a plain outcome. */
private fun say(message: MutableState<Pair<String, Boolean>?>, text: String) {
    // false marks the outcome as not an error, so it shows in the positive color.
    message.value = text to false
}

/** Shows the server's message for [t], or [fallback], as an error. */
private fun fail(message: MutableState<Pair<String, Boolean>?>, t: Throwable, fallback: String) {
    // true marks the outcome as an error, so it shows in RedBright.
    message.value = ApiErrors.message(t, fallback) to true
}

/** Uses the frame at playback time [t] as the thumbnail, then reloads the video once after a short wait. */
private suspend fun setThumbnailFromFrame(
    repo: SleeplessRepository, videoId: Int, t: Double,
    message: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope,
    video: MutableState<StudioVideo?>, title: MutableState<String>, description: MutableState<String>,
    tags: MutableState<String>, topicId: MutableState<Int?>, allowComments: MutableState<Boolean>,
    ai: MutableState<String>, thumb: MutableState<String>, thumbBusy: MutableState<Boolean>,
) {
    // The server is asked to use the frame at time t; the message says "Making" because the new
    // thumbnail is not in hand yet.
    runCatching { repo.studio.setFrameThumbnail(videoId, t) }
        .onSuccess {
            say(message, "Making the thumbnail from ${StudioLogic.clock(t)}…")
            // thumbBusy stays true through the wait, so both thumbnail controls stay disabled for
            // the 5 seconds. The reload happens only once, and a failed reload is dropped, leaving
            // the "Making" message.
            delay(5_000) // wait before reloading the video
            runCatching { repo.studio.video(videoId) }.onSuccess { fresh ->
                fill(scope, video, title, description, tags, topicId, allowComments, ai, repo, thumb, fresh)
            }
        }
        .onFailure { fail(message, it, "Couldn't use that frame.") }
    // Cleared only after the wait and reload on success, or at once on failure.
    thumbBusy.value = false
}

/** Cancel a scheduled premiere, leaving the video a draft. */
private suspend fun cancelPremiere(
    repo: SleeplessRepository, videoId: Int, message: MutableState<Pair<String, Boolean>?>,
    scope: CoroutineScope, video: MutableState<StudioVideo?>, title: MutableState<String>,
    description: MutableState<String>, tags: MutableState<String>, topicId: MutableState<Int?>,
    allowComments: MutableState<Boolean>, ai: MutableState<String>, thumb: MutableState<String>,
) {
    // The server's answer is the updated video, which refills the form.
    runCatching { repo.studio.clearPremiere(videoId) }
        .onSuccess { fresh ->
            fill(scope, video, title, description, tags, topicId, allowComments, ai, repo, thumb, fresh)
            say(message, "Premiere cancelled; it's a draft.")
        }
        .onFailure { fail(message, it, "Couldn't cancel the premiere.") }
}

/**
 * Deletes the video and, on success, pops this screen off the back stack; on failure the screen
 * stays and shows the error.
 */
private suspend fun deleteVideo(
    repo: SleeplessRepository, videoId: Int, controller: NavHostController,
    message: MutableState<Pair<String, Boolean>?>,
) {
    runCatching { repo.studio.delete(videoId) }
        .onSuccess { controller.popBackStack() }
        .onFailure { fail(message, it, "Couldn't delete the video.") }
}

/**
 * Uploads a chosen image as the video's thumbnail, then refills the form from
 * the video the server returns. [thumbBusy] clears whether it worked or not.
 */
internal suspend fun uploadThumbnail(
    repo: SleeplessRepository,
    videoId: Int,
    image: PickedImage,
    scope: CoroutineScope,
    video: MutableState<StudioVideo?>,
    title: MutableState<String>,
    description: MutableState<String>,
    tags: MutableState<String>,
    topicId: MutableState<Int?>,
    allowComments: MutableState<Boolean>,
    ai: MutableState<String>,
    thumb: MutableState<String>,
    message: MutableState<Pair<String, Boolean>?>,
    thumbBusy: MutableState<Boolean>,
) {
    // image.read() runs inside runCatching, so a failure to read the picked file is reported like
    // a failed upload.
    runCatching {
        repo.studio.uploadThumbnail(videoId, image.name, image.mime, image.read())
    }
        .onSuccess {
            fill(scope, video, title, description, tags, topicId, allowComments, ai, repo, thumb, it)
            say(message, "Thumbnail updated.")
        }
        .onFailure { fail(message, it, "Couldn't upload that image.") }
    // Runs after both branches, so the upload and frame controls are enabled again even when the
    // upload failed.
    thumbBusy.value = false
}

/**
 * Schedules the selected video to premiere at [at] (epoch millis, sent as an
 * ISO UTC string). On success the form refills from the returned video; a
 * failure is turned into the error message by [fail].
 */
internal suspend fun schedulePremiere(
    repo: SleeplessRepository,
    videoId: Int,
    at: Long,
    scope: CoroutineScope,
    video: MutableState<StudioVideo?>,
    title: MutableState<String>,
    description: MutableState<String>,
    tags: MutableState<String>,
    topicId: MutableState<Int?>,
    allowComments: MutableState<Boolean>,
    ai: MutableState<String>,
    thumb: MutableState<String>,
    message: MutableState<Pair<String, Boolean>?>,
) {
    // isoUtc turns the epoch millis into the ISO UTC string that setPremiere sends.
    runCatching { repo.studio.setPremiere(videoId, StudioLogic.isoUtc(at)) }
        .onSuccess {
            fill(scope, video, title, description, tags, topicId, allowComments, ai, repo, thumb, it)
            say(message, "Premiere scheduled. Subscribers got a bell.")
        }
        .onFailure { fail(message, it, "Couldn't schedule the premiere.") }
}
