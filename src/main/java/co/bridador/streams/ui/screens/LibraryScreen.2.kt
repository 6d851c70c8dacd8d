package co.bridador.streams.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.User
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.launch

@Composable
fun LibraryScreen(
    repo: SleeplessRepository,
    onSelectChannel: (Channel) -> Unit,
    onManageChannels: () -> Unit,
    onReport: (ReportTarget) -> Unit,
    onOpenList: (WatchList) -> Unit,
    onExploreChannel: ((Channel) -> Unit)? = null,
    onLanguage: (() -> Unit)? = null,
    onSignOut: () -> Unit,
    channelsVersion: Long = 0L,
    modifier: Modifier = Modifier,
) {
    // Seeded from the cached user so the header has a name before the network call returns; with
    // no cache it starts from an empty User.
    var me by remember { mutableStateOf(repo.cachedUser() ?: User()) }
    var photoBytes by remember { mutableStateOf<ByteArray?>(null) }
    var avatarUrl by remember { mutableStateOf("") }
    var channels by remember { mutableStateOf<List<Channel>>(emptyList()) }
    var selected by remember { mutableStateOf<Channel?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var lists by remember { mutableStateOf<ListsState>(ListsState.Loading) }
    var creatingList by remember { mutableStateOf(false) }

    // Read from Telemetry once. Toggling it here changes only this screen's state.
    var analyticsOk by remember { mutableStateOf(Telemetry.isEnabled) }

    val scope = rememberCoroutineScope()

    // Loads the user's lists, showing Unavailable when the backend
    // doesn't have the route.
    fun loadLists() {
        scope.launch {
            // A missing route becomes Unavailable rather than Failed, so it shows no error
            // message.
            lists = runCatching { repo.watchLists() }
                .map { ListsState.Ready(it) as ListsState }
                .getOrElse { e ->
                    if (ApiErrors.isRouteMissing(e)) ListsState.Unavailable
                    else ListsState.Failed(ApiErrors.message(e, "Couldn't load your lists."))
                }
        }
    }

    fun load() {
        // Lists load in their own coroutine, so a failed account request doesn't stop the lists
        // from showing, and the reverse.
        loadLists()
        scope.launch {
            // The user, avatar URL and channels load as one block. Any failure keeps the earlier
            // channels, and error is cleared only when all three succeed.
            runCatching {
                val user = repo.me()
                me = user
                avatarUrl = repo.absolute(user.avatar)
                channels = repo.myChannels()
                error = null
            }.onFailure { error = ApiErrors.message(it, "Couldn't load your account.") }
        }
    }
    // Keyed on channelsVersion, so this runs on first composition and again each time the caller
    // passes a new value, which reloads both the account and the lists.
    LaunchedEffect(channelsVersion) { load() }

    // Picking a photo uploads it as the user's avatar, showing the local
    // preview until the saved URL comes back.
    val ctx = LocalUiContext.current
    val pickAvatar = rememberImagePicker(maxSize = 512) { bytes, name, mime ->
        photoBytes = bytes // instant local preview
        scope.launch {
            runCatching {
                val saved = repo.updateAvatar(bytes, name, mime)
                // When updateAvatar returns null, the previous avatar path is kept.
                me = me.copy(avatar = saved?.path ?: me.avatar)
                avatarUrl = saved?.let { repo.mediaUrl(it.path, it.version) } ?: repo.absolute(me.avatar)
                // The local preview is cleared on success and on failure, so the badge goes back
                // to avatarUrl either way.
                photoBytes = null
                ctx.toast("Avatar updated")
            }.onFailure {
                photoBytes = null
                ctx.toast(ApiErrors.message(it, "Couldn't update avatar"))
            }
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(60.dp))
        SectionLabel("LIBRARY")
        Spacer(Modifier.height(12.dp))
        Text("Your account", color = Theme.text,
            style = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-1.3).sp))
        Spacer(Modifier.height(22.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // trim drops the stray space when one name part is empty ("Ana" + "" gives "Ana"). If
            // both are blank, the username is shown.
            AvatarBadge(name = "${me.firstName} ${me.lastName}".trim().ifBlank { me.username },
                size = 76.dp, hero = true, bytes = photoBytes, url = avatarUrl)
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(meDisplayName(me), color = Theme.text, style = Sans.h2)
                Spacer(Modifier.height(4.dp))
                // A blank date reads "recently" and a blank plan reads "Free".
                Text("Joined ${formatDate(me.createdAt).ifBlank { "recently" }} · ${me.plan.ifBlank { "Free" }} tier",
                    color = Theme.text72, style = Sans.body.copy(fontSize = 12.sp))
            }
            GhostButton("Change", onClick = { pickAvatar() })
        }

        Spacer(Modifier.height(24.dp))
        Me(me)
        // This also shows errors reported by the lists section through onError.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Theme.accent, style = Sans.body.copy(fontSize = 12.sp))
        }
        LibraryListsSection(
            ListsContent(
                state = lists,
                onRetry = ::loadLists,
                onOpenList = onOpenList,
                creating = creatingList,
                onSetCreating = { creatingList = it },
                repo = repo,
                onError = { error = it },
            )
        )
        Channels(
            ChannelsContent(
                channels = channels,
                selectedId = selected?.id,
                liveIds = emptySet(),        // live state of the user's channels isn't known here
                onSelectChannel = onSelectChannel,
                onManage = onManageChannels,
                onReport = onReport,
                onExploreChannel = onExploreChannel,
                onChange = ::load,
            )
        )
        Spacer(Modifier.height(40.dp))
        LibrarySettingsSection(
            SettingsContent(
                email = me.email,
                avatarUrl = avatarUrl,
                analyticsOk = analyticsOk,
                onSetAnalyticsOk = { analyticsOk = it },
                onLanguage = onLanguage,
                onSignOut = onSignOut,
                onReport = onReport,
            )
        )
    }
}
