package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.buttonRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Save the edited profile fields; the topic is only sent when it is not blank. */
private fun save(
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    messageState: MutableState<Pair<String, Boolean>?>,
    repo: SleeplessRepository,
    channel: Channel,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    steamState: MutableState<String>,
    patreonState: MutableState<String>,
    discordState: MutableState<String>,
    youtubeState: MutableState<String>,
    xState: MutableState<String>,
    websiteState: MutableState<String>,
    topicState: MutableState<String>,
) {
    var saving by savingState
    var message by messageState
    // These delegates read the state on each access, so the values are taken when the coroutine
    // builds the map, not when save is called.
    val name by nameState
    val description by descriptionState
    val steam by steamState
    val patreon by patreonState
    val discord by discordState
    val youtube by youtubeState
    val x by xState
    val website by websiteState
    val topic by topicState
    // The flag is set and the old message cleared before launching, and both outcomes reset the
    // flag.
    saving = true
    message = null
    scope.launch {
        // Any exception from the update becomes a failure message, with "Save failed." as the
        // fallback text.
        runCatching {
            val fields = mutableMapOf(
                "channelName" to name.trim(),
                "description" to description.trim(),
                "steamURL" to steam.trim(),
                "patreonURL" to patreon.trim(),
                "discordURL" to discord.trim(),
                "youtubeURL" to youtube.trim(),
                "xURL" to x.trim(),
                "websiteURL" to website.trim(),
            )
            // A blank topic is left out of the map, while the other fields are sent trimmed even
            // when empty.
            if (topic.isNotBlank()) fields["topic"] = topic.trim()
            repo.updateChannel(channel.id, fields)
        }.onSuccess { saving = false; message = "Saved." to true }
            .onFailure { saving = false; message = ApiErrors.message(it, "Save failed.") to false }
    }
}

@Composable
private fun ChannelEditorField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    minLines: Int = 1,
) {
    val colors = brandFieldColors()
    val shape = RoundedCornerShape(buttonRadius)
    // The field is single-line only when minLines is 1.
    OutlinedTextField(
        value = value, onValueChange = onChange,
        label = { Text(label) },
        singleLine = minLines == 1,
        minLines = minLines,
        shape = shape,
        colors = colors,
        modifier = Modifier.fillMaxWidth(),
    )
    // Each field adds its own 10dp gap below it.
    Spacer(Modifier.height(10.dp))
}
