package co.bridador.streams.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.ink200
import co.bridador.streams.ui.theme.ink400
import kotlinx.coroutines.launch

@Composable
private fun ChannelManageEditor(
    repo: SleeplessRepository,
    nav: NavHostController,
    channel: Channel,
    onBack: () -> Unit,
) {
    @Composable
    fun Field(value: String, onChange: (String) -> Unit, label: String, minLines: Int = 1) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            label = { Text(label) },
            minLines = minLines,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        )
    }

    // Keyed on channel.id, so opening another channel reseeds every field, while a new Channel
    // object with the same id keeps whatever the user has typed.
    val name = remember(channel.id) { mutableStateOf(channel.name) }
    val description = remember(channel.id) { mutableStateOf(channel.description.orEmpty()) }
    val topic = remember(channel.id) { mutableStateOf("") }
    val steam = remember(channel.id) { mutableStateOf(channel.steamURL.orEmpty()) }
    val patreon = remember(channel.id) { mutableStateOf(channel.patreonURL.orEmpty()) }
    val discord = remember(channel.id) { mutableStateOf(channel.discordURL.orEmpty()) }
    val youtube = remember(channel.id) { mutableStateOf(channel.youtubeURL.orEmpty()) }
    val x = remember(channel.id) { mutableStateOf(channel.xURL.orEmpty()) }
    val web = remember(channel.id) { mutableStateOf(channel.websiteURL.orEmpty()) }
    val videos = remember(channel.id) { mutableStateOf<List<Video>>(emptyList()) }
    // Not keyed on channel.id, so a save result stays visible after switching channels.
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(channel.id) {
        // A failed load leaves the list empty, so the screen shows "No posts yet." instead of an
        // error.
        videos.value = runCatching { repo.channelVideos(channel.id) }.getOrElse { emptyList() }
    }
    Column(Modifier.fillMaxSize().background(ink)) {
        // The title uses the incoming channel.name, not the edited field, so it stays fixed while
        // typing.
        SleeplessTopBar(channel.name.uppercase(), onBack)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item { RailLabel("Details") }
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Field(name.value, { name.value = it }, "Channel name")
                    Field(description.value, { description.value = it }, "Description", 3)
                    Field(topic.value, { topic.value = it }, "Topic")
                }
            }
            item { RailLabel("Optional links — leave blank to keep") }
            item {
                ManageLinksSection(
                    steam = steam, patreon = patreon, discord = discord,
                    youtube = youtube, x = x, website = web,
                    onSave = {
                        scope.launch {
                            saving.value = true
                            // Clearing first keeps the previous save's result from showing while
                            // this save runs.
                            message.value = null
                            // Text is trimmed before sending. A blank name falls back to the
                            // current channel.name, and other blank fields are sent as null.
                            repo.updateChannel(
                                slug = channel.id,
                                name = name.value.trim().ifBlank { channel.name },
                                description = description.value.trim().ifBlank { null },
                                genreSlugs = null,
                                steamUrl = steam.value.trim().ifBlank { null },
                                patreonUrl = patreon.value.trim().ifBlank { null },
                                discordUrl = discord.value.trim().ifBlank { null },
                                youtubeUrl = youtube.value.trim().ifBlank { null },
                                iconFilePath = null,
                                headerFilePath = null,
                            )
                                .onSuccess { message.value = "Linked — changes are live." }
                                .onFailure { message.value = it.message ?: "Save failed" }
                            // Runs after either outcome, so the flag drops once the save result
                            // has been handled.
                            saving.value = false
                        }
                    },
                )
                // The message holds the success text, the failure's own message, or "Save failed"
                // when that message is null.
                if (message.value != null) {
                    Text(
                        message.value!!,
                        color = ink400,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
            }
            item { RailLabel("Posts") }
            if (videos.value.isEmpty()) item {
                Text("No posts yet.", color = ink200, fontSize = 12.sp,
                    modifier = Modifier.padding(16.dp))
            }
            // Keys must be unique, since LazyColumn rejects duplicate keys; they also keep each
            // row's state with its video across reloads.
            items(videos.value, key = { it.id }) { v ->
                VideoItem(v, repo, nav)
            }
        }
    }
}
