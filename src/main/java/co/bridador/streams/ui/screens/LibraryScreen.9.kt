package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.positive
import co.bridador.streams.ui.theme.redBright
import kotlinx.coroutines.CoroutineScope

// List item of the channel management editor: link fields, status message and save button.
@Composable
private fun LazyItemScope.channelManageEditorContent(
    nameState: MutableState<String>, scope: CoroutineScope, topicState: MutableState<String>, descriptionState: MutableState<String>, steamState: MutableState<String>, patreonState: MutableState<String>,
    discordState: MutableState<String>, youtubeState: MutableState<String>, xState: MutableState<String>, websiteState: MutableState<String>, savingState: MutableState<Boolean>, messageState: MutableState<Pair<String, Boolean>?>, repo: SleeplessRepository, channel: Channel,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Each field writes straight back into its MutableState, and the save receives
                    // those same state objects.
                    channelManageEditorField(steamState.value, { steamState.value = it }, "Steam URL")
                    channelManageEditorField(patreonState.value, { patreonState.value = it }, "Patreon URL")
                    channelManageEditorField(discordState.value, { discordState.value = it }, "Discord URL")
                    channelManageEditorField(youtubeState.value, { youtubeState.value = it }, "YouTube URL")
                    channelManageEditorField(xState.value, { xState.value = it }, "X URL")
                    channelManageEditorField(websiteState.value, { websiteState.value = it }, "Website URL")
                    // A null message shows neither the text nor its spacer. The Boolean picks the
                    // positive colour when true and redBright otherwise.
                    messageState.value?.let { (text, ok) ->
                        Text(text, color = if (ok) positive else redBright, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(10.dp))
                    }
                    // Enabled only while the name holds a non-blank value, although the name is
                    // not edited in this item. Name, description and topic states go to
                    // channelManageEditorSave along with the six link fields, and savingState
                    // drives the loading look.
                    PrimaryButton(
                        "Save changes",
                        onClick = {
                            channelManageEditorSave(scope, savingState, messageState, repo, channel, nameState, descriptionState, steamState, patreonState, discordState, youtubeState,
                                xState, websiteState, topicState)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = nameState.value.isNotBlank(),
                        loading = savingState.value)
    }
}
