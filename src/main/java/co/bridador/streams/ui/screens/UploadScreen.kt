/*
 * Builds a video upload form whose state all lives in remembered MutableState holders, so the
 * composable and the upload coroutine read and write the same values. A one-time effect loads the
 * user's channels, and the screen shows a loader, an empty or error message, or the form,
 * depending on that result. The Upload button passes submit through the terms gate, and submit
 * hands the state holders to upload. upload stages a local copy of the picked file, sends it,
 * deletes the copy, and then either resets the form or reports the error. A "terms_required"
 * failure instead asks the gate again with a retry of the same upload.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.api.UploadFile
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.PickedVideo
import co.bridador.streams.platform.deleteQuietly
import co.bridador.streams.platform.rememberVideoPicker
import co.bridador.streams.ui.theme.amber
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.lineStrong
import co.bridador.streams.ui.theme.positive
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.surface3
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import co.bridador.streams.ui.theme.textSec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Upload screen: pick a video with the system picker, choose which of the
 * user's channels it goes to, fill in the details and the AI disclosure,
 * then upload with an indeterminate progress bar.
 */
@Composable
fun UploadScreen(repo: SleeplessRepository, nav: NavHostController) {
    // Null means the channel list is still loading; an empty list means either no channels or a
    // failed load, and error tells those two apart.
    val channels = remember { mutableStateOf<List<Channel>?>(null) }
    // On a successful load this defaults to the first channel, so a user with one channel never
    // has to tap a chip.
    val selected = remember { mutableStateOf<Channel?>(null) }
    val picked = remember { mutableStateOf<PickedVideo?>(null) }
    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Null means no option has been picked yet, which keeps Upload disabled; it is separate from
    // the stored value "none".
    val ai = remember { mutableStateOf<String?>(null) }
    // While true, every input and the picker are disabled, so the fields cannot change during an
    // upload.
    val uploading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val terms = rememberTermsGate(repo)

    // Picking a new file clears any earlier success or error text, so a stale result is not shown
    // next to the new choice.
    val pickVideo = rememberVideoPicker { video ->
        picked.value = video
        message.value = null
        error.value = null
    }

    // The Unit key runs the load once per entry into composition; on failure the list becomes
    // empty so the screen leaves the loading state and shows the error.
    LaunchedEffect(Unit) {
        runCatching { repo.myChannels() }
            .onSuccess { channels.value = it; selected.value = it.firstOrNull() }
            .onFailure { error.value = ApiErrors.message(it, "Couldn't load your channels."); channels.value = emptyList() }
    }

    // Bundles this screen's state holders so upload can write its result straight back into what
    // the UI reads.
    fun submit() = upload(
        scope, picked, selected, uploading, message, error,
        repo, title, description, ai, terms,
    )

    Column(Modifier.fillMaxSize().background(ink)) {
        SleeplessTopBar("UPLOAD")
        val all = channels.value
        // The order matters: null is checked before isEmpty, so the loader shows until the load
        // finishes either way.
        when {
            all == null -> LoadingBox()
            all.isEmpty() -> {
                // The form is not shown in this branch, so a non-null error here can only come
                // from the channel load.
                if (error.value != null) StateMessage("Couldn't load your channels", error.value)
                else StateMessage(
                    "You don't own any channels yet",
                    "Create a channel on the website first, then upload to it from here.",
                    icon = Icons.Outlined.Tv,
                )
            }
            else -> {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                ) {
                    FieldLabel("Video file")
                    Spacer(Modifier.height(6.dp))
                    OutlinedButton(
                        onClick = pickVideo,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        enabled = !uploading.value,
                        shape = RoundedCornerShape(buttonRadius),
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = surface2),
                        border = BorderStroke(1.dp, lineStrong),
                    ) {
                        Icon(Icons.Filled.VideoFile, contentDescription = null, tint = redBright)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            picked.value?.name ?: "Choose a video…",
                            color = if (picked.value != null) textHi else textMut,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            modifier = Modifier.weight(1f),
                        )
                    }

                    Spacer(Modifier.height(18.dp))
                    FieldLabel("Channel")
                    Spacer(Modifier.height(6.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per channel; selection is matched by id, not by object
                        // identity.
                        for (c in all) {
                            FilterChip(
                                selected = selected.value?.id == c.id,
                                onClick = { selected.value = c },
                                label = { Text(c.name, style = MaterialTheme.typography.labelLarge) },
                                modifier = Modifier.heightIn(min = 48.dp),
                                enabled = !uploading.value,
                                shape = RoundedCornerShape(buttonRadius),
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = surface2,
                                    labelColor = textSec,
                                    selectedContainerColor = sleeplessRed,
                                    selectedLabelColor = Color.White,
                                ),
                            )
                        }
                    }

                    Spacer(Modifier.height(18.dp))
                    FieldLabel("Details")
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(
                        value = title.value,
                        onValueChange = { title.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uploading.value,
                        label = { Text("Title") },
                        singleLine = true,
                        shape = RoundedCornerShape(buttonRadius),
                        colors = brandFieldColors(),
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = description.value,
                        onValueChange = { description.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uploading.value,
                        label = { Text("Description") },
                        minLines = 3,
                        shape = RoundedCornerShape(buttonRadius),
                        colors = brandFieldColors(),
                    )
                    Spacer(Modifier.height(4.dp))
                    Kicker(
                        "Tip: lines like \"0:00 Intro\" in the description become chapters",
                        color = textMut,
                        maxLines = 2,
                    )

                    Spacer(Modifier.height(16.dp))
                    FieldLabel("AI disclosure")
                    Spacer(Modifier.height(6.dp))
                    // Each entry is (stored value to shown label) to help text.
                    for ((option, help) in listOf(
                        "none" to "No AI" to "Made without generative AI.",
                        "generated" to "AI-generated" to "Images, sound or voices were made with AI.",
                        "edited" to "AI-edited or altered" to "Real footage or sound changed with AI.",
                    )) {
                        val (value, label) = option
                        // The whole row is the click target with the radio-button role, and the
                        // RadioButton gets a null onClick, so a tap anywhere sets the value and
                        // the pair reads as one control.
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(buttonRadius))
                                .selectable(
                                    selected = ai.value == value,
                                    enabled = !uploading.value,
                                    role = Role.RadioButton,
                                    onClick = { ai.value = value },
                                ).padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = ai.value == value,
                                onClick = null,
                                enabled = !uploading.value,
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = sleeplessRed, unselectedColor = textMut,
                                ),
                            )
                            Spacer(Modifier.width(8.dp))
                            Column {
                                Text(label, color = textHi, style = MaterialTheme.typography.bodyMedium)
                                Text(help, color = textMut, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }

                    // Success and error text are both cleared when an upload starts, and a
                    // finished upload sets only one of them.
                    message.value?.let {
                        Spacer(Modifier.height(12.dp))
                        Text(it, color = positive, style = MaterialTheme.typography.bodyMedium)
                    }
                    error.value?.let {
                        Spacer(Modifier.height(12.dp))
                        Text(it, color = redBright, style = MaterialTheme.typography.bodyMedium)
                    }

                    Spacer(Modifier.height(18.dp))
                    if (uploading.value) {
                        // The upload call reports no progress, so the bar is indeterminate.
                        LinearProgressIndicator(
                            Modifier.fillMaxWidth(),
                            color = sleeplessRed, trackColor = surface3,
                        )
                        Spacer(Modifier.height(8.dp))
                        Kicker("Uploading… keep the app open", color = textMut)
                        Spacer(Modifier.height(10.dp))
                    }
                    // Enabled only when a file, a channel, a non-blank title and an AI option are
                    // all present; for example, a title of "   " fails isNotBlank and keeps it
                    // disabled.
                    PrimaryButton(
                        "Upload", { terms.require { submit() } }, Modifier.fillMaxWidth(),
                        enabled = picked.value != null && selected.value != null
                            && title.value.isNotBlank() && ai.value != null,
                        busy = uploading.value,
                        icon = Icons.Filled.CloudUpload,
                    )
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Section heading drawn as an amber Kicker.
 */
@Composable
private fun FieldLabel(text: String) = Kicker(text, color = amber)

/**
 * Runs the upload for the current form state; it returns without doing anything if no file or
 * channel is set, which the button's enabled check normally prevents.
 */
private fun upload(
    scope: CoroutineScope,
    picked: MutableState<PickedVideo?>,
    selected: MutableState<Channel?>,
    uploading: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    repo: SleeplessRepository,
    title: MutableState<String>,
    description: MutableState<String>,
    ai: MutableState<String?>,
    terms: TermsGate,
) {
    // Both values are captured here, so the coroutine uses this file and channel even though
    // picked is cleared later on success.
    val pickedNow = picked.value ?: return
    val target = selected.value ?: return
    // Set before the launch so the inputs disable and the busy state shows on the next frame,
    // before any network work.
    uploading.value = true
    message.value = null
    error.value = null
    scope.launch {
        // Stage a local copy, upload it, then delete the staged copy either way.
        val result = runCatching {
            // Staging happens outside the try, so if it throws there is no copy to delete, and
            // runCatching turns the exception into a failure result.
            val staged = pickedNow.stage()
            try {
                // Title and description are read and trimmed when the coroutine runs; the inputs
                // are disabled by then, so they match what was shown. A null ai falls back to
                // "none".
                repo.upload(
                    channelId = target.id,
                    title = title.value.trim(),
                    description = description.value.trim(),
                    file = UploadFile(staged, pickedNow.name, pickedNow.size),
                    aiDisclosure = ai.value ?: "none",
                )
            } finally {
                // The staged copy is removed after both success and failure, so repeated attempts
                // do not leave local copies behind.
                deleteQuietly(staged)
            }
        }
        // After success the file, title, description and AI choice are reset, so Upload stays
        // disabled until the form is filled again; the selected channel is kept for the next
        // upload.
        result.onSuccess { video ->
            uploading.value = false
            message.value = "Uploaded \"${video.title}\" to ${target.name}."
            picked.value = null
            title.value = ""; description.value = ""; ai.value = null
        }.onFailure { t ->
            uploading.value = false
            // On this code no error text is set; the same state holders are handed to a fresh
            // upload call, and the picked file is still set because failures do not clear it.
            if (ApiErrors.code(t) == "terms_required") {
                terms.requireAgain { upload(scope, picked, selected, uploading, message, error,
                    repo, title, description, ai, terms) }
            } else {
                // Any other failure shows the API's message, or "Upload failed." as the fallback,
                // and the form keeps its values so the user can try again.
                error.value = ApiErrors.message(t, "Upload failed.")
            }
        }
    }
}
