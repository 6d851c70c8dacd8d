/*
 * Builds the signed-in user's Library screen in Compose. It shows an account card with an avatar
 * change action, History, Downloads and studio rows, the watch lists, the user's channels and a
 * sign-out row, plus an inline editor for one channel. LibraryScreen creates every MutableState
 * holder and passes the holders down to plain helper functions such as loadLibrary, loadLists,
 * createList and save. Those helpers launch coroutines in the screen's scope and write results
 * back into the holders, and the writes recompose the list. The account and channels load in one
 * coroutine and the lists in another, so each section shows its own loading, error or content.
 * Tapping a channel sets editingChannel, and ChannelManageEditor then replaces the whole screen
 * until its back action clears that state and reloads.
 */
package co.bridador.streams.ui.screens

import android.content.Context
import android.widget.Toast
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.Channel
import co.bridador.streams.data.model.User
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.model.WatchList
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.platform.LocalPlatform
import co.bridador.streams.platform.rememberImagePicker
import co.bridador.streams.ui.nav.Dest
import co.bridador.streams.ui.theme.Amber
import co.bridador.streams.ui.theme.CardRadius
import co.bridador.streams.ui.theme.RedBright
import co.bridador.streams.ui.theme.Surface2
import co.bridador.streams.ui.theme.TextHi
import co.bridador.streams.ui.theme.TextMut
import co.bridador.streams.ui.theme.brandCard
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.cream
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.ink200
import co.bridador.streams.ui.theme.positive
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Library: profile, channels and lists, with a settings action in the top bar.
 */
@Composable
fun LibraryScreen(repo: SleeplessRepository, nav: NavHostController) {
    // Null until repo.me() returns. Until then the account card shows "…" in place of the name and
    // leaves out the email line.
    val me = remember { mutableStateOf<User?>(null) }
    // Kept apart from me.avatar because it holds the absolute URL from the repository. An avatar
    // upload replaces it with a URL built from the saved path and version.
    val avatarUrl = remember { mutableStateOf<String?>(null) }
    // Null means not loaded yet and an empty list means loaded with no channels. libraryContent
    // picks a different item for each of the two.
    val followedChannels = remember { mutableStateOf<List<Channel>?>(null) }
    // A non-null channel switches the screen into ChannelManageEditor through the early return
    // further down.
    val editingChannel = remember { mutableStateOf<Channel?>(null) }
    // Only the channels section shows this, and only while followedChannels is still null.
    val error = remember { mutableStateOf<String?>(null) }
    // Starts as Loading. loadLists later replaces it with Ready, Unavailable or Failed.
    val listState = remember { mutableStateOf<ListsState>(ListsState.Loading) }
    val creatingList = remember { mutableStateOf(false) }
    // Every load, upload and sign-out coroutine runs in this scope, so all of them are tied to
    // this composition.
    val scope = rememberCoroutineScope()
    // Stays false until the availability check answers true, and the analytics row is hidden while
    // it is false.
    val analyticsOk = remember { mutableStateOf(false) }

    // Analytics availability is checked against the first channel.
    LaunchedEffect(followedChannels.value) {
        // The effect is keyed on the channel list value, so each reload that sets a new list
        // reruns the check. A null or empty list runs nothing, and analyticsOk keeps its previous
        // value.
        followedChannels.value?.firstOrNull()?.let { channel ->
            analyticsOk.value = repo.analytics.available(channel.id)
        }
    }

    // Local function that captures the screen's states, so the first load and the reload after the
    // editor closes use the same wiring.
    fun load() = loadLibrary(scope, repo, listState, me, avatarUrl, followedChannels, error)

    // Runs once when the screen first composes. It is declared above the editor's early return, so
    // it stays active while the editor shows and does not run again when the editor closes. That
    // is why the editor's back action calls load() itself.
    LaunchedEffect(Unit) { load() }

    // Picking a photo uploads it as the user's avatar, showing the local
    // preview until the saved URL comes back.
    val ctx = LocalContext.current
    // Non-null only while an upload is in flight. The account card passes these bytes to Avatar
    // next to the URL.
    val photoBytes = remember { mutableStateOf<ByteArray?>(null) }
    // The callback receives the picked image and does all of its work in a coroutine in the screen
    // scope.
    val pickAvatar = rememberImagePicker { image ->
        scope.launch {
            // Reading the bytes and the upload sit inside one runCatching, so a failure at either
            // step reaches the onFailure toast.
            runCatching {
                val bytes = image.read()
                photoBytes.value = bytes // instant local preview
                // saved may be null. In that case the user's avatar path stays as it was.
                val saved = repo.updateAvatar(bytes, image.name, image.mime)
                // Copies the user only if the account has loaded. If me is still null it stays
                // null.
                me.value = me.value?.let { it.copy(avatar = saved?.path ?: it.avatar) }
                // With a saved result, the URL is built from its path and version. Without one, it
                // falls back to the absolute form of the user's current avatar.
                avatarUrl.value = saved?.let { repo.mediaUrl(it.path, it.version) } ?: repo.absolute(me.value?.avatar)
                // The preview is cleared only after avatarUrl holds the new value.
                photoBytes.value = null
                ctx.toast("Avatar updated")
            }.onFailure {
                // Clearing the preview on failure lets the card fall back to the avatarUrl it had
                // before.
                photoBytes.value = null
                ctx.toast(ApiErrors.message(it, "Couldn't update avatar"))
            }
        }
    }

    // The channel manage editor takes over; its back returns to the Library and reloads it.
    editingChannel.value?.let { ch ->
        ChannelManageEditor(repo, nav, ch) {
            // Clearing the selection first makes the next composition draw the Library again.
            // load() then refreshes the account, channels and lists, which picks up any edits.
            editingChannel.value = null
            load()
        }
        // Returning here skips the Library layout and the New list dialog. The effects and
        // remembered values declared above stay in the composition.
        return
    }

    // Decides whether libraryContent adds the Downloads row at all.
    val downloadsOn = LocalPlatform.current.downloads.supported

    Column(Modifier.fillMaxSize().background(ink), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The top bar sits outside the LazyColumn, so it stays fixed while the body scrolls.
        SleeplessTopBar(
            title = "YOU",
            trailing = {
                IconButton(onClick = { nav.navigate("settings") }) {
                    Icon(Icons.Default.Settings, "Settings", tint = cream, modifier = Modifier.size(22.dp))
                }
            },
        )

        // ----- scrolling body -----
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Passes the state holders rather than their values. The items read .value when they
            // compose, and rows can write back through selectedState and creatingListState.
            libraryContent(
                downloadsOn,
                avatarUrl,
                me,
                nav,
                repo,
                listState,
                creatingList,
                scope,
                error,
                followedChannels,
                analyticsOk,
                editingChannel,
                pickAvatar,
                photoBytes,
                // Signing out clears the session; the root then starts again at the login screen.
                // The screen's scope ends with it, so the clearing runs to its end regardless.
                onSignOut = { scope.launch { withContext(NonCancellable) { repo.logout() } } },
            )
        }
    }
    // The dialog stays up while creatingList is true. The create action also gets the state, so
    // it can close the dialog and update the lists.
    if (creatingList.value) {
        // Opens with an empty name. onSave hands the dialog's done callback to createList so a
        // server error can show in the dialog.
        RenameDialog(
            initial = "",
            title = "New list",
            confirmLabel = "Create",
            onDismiss = { creatingList.value = false },
            onSave = { name, done ->
                createList(
                    scope,
                    repo,
                    creatingList,
                    listState,
                    name,
                    done
                )
            },
        )
    }
}

/**
 * Short toast used for the avatar upload's success and failure messages.
 */
private fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/** Loads the account, its avatar and channels, and (in their own coroutine) the lists. */
private fun loadLibrary(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    listsState: MutableState<ListsState>,
    meState: MutableState<User?>,
    avatarUrlState: MutableState<String?>,
    channelsState: MutableState<List<Channel>?>,
    errorState: MutableState<String?>,
) {
    // Property delegates let the body assign plain names while writing into the caller's state
    // holders.
    var me by meState
    var avatarUrl by avatarUrlState
    var channels by channelsState
    var error by errorState
        // The lists load in a separate coroutine, so a failure there does not stop the account
        // from loading, and the reverse holds too.
        loadLists(scope, repo, listsState)
        // The steps run in order: account, avatar URL, then channels. If myChannels() throws, me
        // and avatarUrl are already set and channels keeps its previous value, which is null on
        // the first load. So the channels section shows the error.
        scope.launch {
            runCatching {
                val user = repo.me()
                me = user
                avatarUrl = repo.absolute(user.avatar)
                channels = repo.myChannels()
                // The error is cleared only after all three steps have succeeded.
                error = null
            }.onFailure { error = ApiErrors.message(it, "Couldn't load your account.") }
        }
}

// Loads the user's lists, showing Unavailable when the backend
// doesn't have the route.
private fun loadLists(scope: CoroutineScope, repo: SleeplessRepository, listsState: MutableState<ListsState>) {
    // Delegate over the shared holder. The result is built in full and then assigned in one write.
    var lists by listsState
        scope.launch {
            // A missing route becomes Unavailable and any other failure becomes Failed with a
            // message. Only Ready lets the header offer "New list".
            lists = runCatching { repo.watchLists() }
                .map { ListsState.Ready(it) }
                .getOrElse { e ->
                    if (ApiErrors.isRouteMissing(e)) ListsState.Unavailable
                    else ListsState.Failed(ApiErrors.message(e, "Couldn't load your lists."))
                }
        }
}

/** A quiet text button. */
@Composable
private fun GhostButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(text, color = redBright) }
}

/**
 * Items of the Library list: account card, History and Downloads rows, the studio entry,
 * the Watch Later lists and finally the channels.
 */
private fun LazyListScope.libraryContent(
    downloadsOn: Boolean,
    avatarUrlState: androidx.compose.runtime.MutableState<String?>,
    meState: androidx.compose.runtime.MutableState<User?>,
    nav: NavHostController,
    repo: SleeplessRepository,
    listsState: androidx.compose.runtime.MutableState<ListsState>,
    creatingListState: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    errorState: androidx.compose.runtime.MutableState<String?>,
    channelsState: androidx.compose.runtime.MutableState<List<Channel>?>,
    analyticsOkState: androidx.compose.runtime.MutableState<Boolean>,
    selectedState: androidx.compose.runtime.MutableState<Channel?>,
    pickAvatar: () -> Unit,
    photoBytes: androidx.compose.runtime.State<ByteArray?>,
    onSignOut: () -> Unit,
) {
    // Account card: avatar, name and email, and a Change action that opens the image picker.
    item {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp).brandCard()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // photoBytes is non-null only during an upload. The avatar gets both the bytes and the
            // URL.
            Avatar(url = avatarUrlState.value, name = meState.value?.username, size = 56.dp, bytes = photoBytes.value)
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(meState.value?.username ?: "…", color = textHi, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                // The email line is left out when the email is null or the account has not loaded
                // yet.
                meState.value?.email?.let { Text(it, color = textMut, maxLines = 1, style = MaterialTheme.typography.bodySmall) }
            }
            // Only opens the picker. The chosen image is handled by the callback in LibraryScreen.
            GhostButton("Change", onClick = { pickAvatar() })
        }
    }
    // --- History ----------------------------------------------------------------------
    // A tappable row that opens the History screen.
    item {
        // Remembered with nav as its key, so the click lambda keeps the same identity across
        // recompositions.
        val onHistory = remember(nav) { { nav.navigate("history") } }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).brandCard()
                .clickable(onClick = onHistory)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.History, contentDescription = null, tint = textHi)
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("History", color = textHi, style = MaterialTheme.typography.titleSmall)
                Text(
                    "Everything you've watched, and where you left off",
                    color = textMut,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textMut)
        }
    }
    // --- Downloads -------------------------------------------------------------------
    // A tappable row that opens the Downloads screen; only shown while downloads are on.
    if (downloadsOn) {
        item {
            val onDownloads = remember(nav) { { nav.navigate("downloads") } }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).brandCard()
                    .clickable(onClick = onDownloads)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Download, contentDescription = null, tint = textHi)
                Spacer(Modifier.width(14.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Downloads", color = textHi, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Videos saved on this device to watch offline",
                        color = textMut,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textMut)
            }
        }
    }
    item { StudioEntryRow(repo, nav) }
    item {
        // The action label is null unless the lists are Ready, so a list can't be created while
        // the lists are loading, failed or unavailable. The remembered lambda only sets
        // creatingListState, which makes LibraryScreen show the dialog.
        SectionHeader(
            title = "Watch Later",
            actionLabel = if (listsState.value is ListsState.Ready) "New list" else null,
            onAction = remember { { creatingListState.value = true } },
        )
    }
    // Exactly one branch runs for the current ListsState. Each branch adds its own items.
    when (val l = listsState.value) {
        ListsState.Loading -> item {
            Text("Loading your lists…", color = textMut, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp))
        }
        ListsState.Unavailable -> item {
            Text("Lists aren't available right now", color = textMut, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp))
        }
        is ListsState.Failed -> item {
            // Retry reloads only the lists, not the account or channels.
            StateMessage(
                title = "Couldn't load your lists",
                body = l.message,
                actionLabel = "Try again",
                onAction = remember(scope, repo) { { loadLists(scope, repo, listsState) } },
            )
        }
        is ListsState.Ready -> {
            // When the lists are empty, the hint is added and the items call below then adds zero
            // rows.
            if (l.lists.isEmpty()) {
                item {
                    StateMessage(
                        title = "Nothing to watch later yet",
                        body = "Tap the ••• menu on any video and pick Add to Watch Later — or just tap \"New list\" right above to organise things further.",
                    )
                }
            }
            val watchLists = l.lists
            // The "wl-" prefix keeps these keys distinct from the channel keys in the same
            // LazyColumn. For example, a list and a channel that both have id 7 get the keys
            // "wl-7" and "ch-7".
            items(
                count = watchLists.size,
                key = { i -> "wl-${watchLists[i].id}" },
            ) { i ->
                WatchListRow(repo, watchLists[i], onClick = { nav.navigate(Dest.watchList(watchLists[i].id)) })
            }
        }
    }
    // This header is added whatever state the channels are in.
    item {
        SectionHeader(title = "Your channels")
    }
    when {
        // The order of the checks matters. The error shows only while channels are still null, so
        // if a reload fails after channels have loaded, the old rows stay and the error is not
        // shown.
        errorState.value != null && channelsState.value == null -> item {
            // Passes this item scope along because ChannelsErrorItem is declared outside the
            // LazyListScope.
            ChannelsErrorItem(scope, repo, errorState, listsState, meState, avatarUrlState, channelsState, this)
        }
        channelsState.value == null -> item {
            Text("Loading your channels…", color = textMut, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp))
        }
        // Reached only when the channels are non-null, because the branch above handles null.
        channelsState.value!!.isEmpty() -> item {
            StateMessage(title = "Subscribe to a channel to see it here")
        }
        else -> {
            // The analytics row comes before the channels and only appears once the check has
            // answered true.
            if (analyticsOkState.value) {
                item(key = "analytics") {
                    val onAnalytics = remember(nav) { { nav.navigate(Dest.analytics()) } }
                    AnalyticsEntryRow(onAnalytics)
                }
            }
            // Reads the list once, so the key lambda and the row lambda index the same snapshot.
            val items = channelsState.value!!
            // Tapping a row writes the channel into selectedState, which is editingChannel in
            // LibraryScreen, and that opens the editor.
            items(
                count = items.size,
                key = { i -> "ch-${items[i].id}" },
            ) { i ->
                MyChannelRow(repo, items[i], onClick = { selectedState.value = items[i] })
            }
        }
    }
    // --- Sign out --------------------------------------------------------------------
    item {
        // The whole card is clickable and runs onSignOut, which LibraryScreen supplies.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).brandCard()
                .clickable(onClick = onSignOut)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = textHi)
            Spacer(Modifier.width(14.dp))
            Text("Sign out", color = textHi, style = MaterialTheme.typography.titleSmall)
        }
    }
}

/**
 * Retry reruns the full loadLibrary rather than only the channel fetch. The channels come after
 * the account load in the same coroutine, and the lists reload as well.
 */
@Composable
private fun ChannelsErrorItem(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    error: MutableState<String?>,
    lists: MutableState<ListsState>,
    me: MutableState<User?>,
    avatarUrl: MutableState<String?>,
    channels: MutableState<List<Channel>?>,
    item: LazyItemScope,
) = with(item) {
    StateMessage(
        title = "Couldn't load your channels",
        body = error.value,
        actionLabel = "Try again",
        onAction = remember(scope, repo) { { loadLibrary(scope, repo, lists, me, avatarUrl, channels, error) } },
    )
}

/**
 * Runs the create-and-refresh steps in a coroutine in the given scope. The dialog's done callback
 * is called only on failure.
 */
private fun createList(
    scope: CoroutineScope,
    repo: SleeplessRepository,
    creatingList: MutableState<Boolean>,
    lists: MutableState<ListsState>,
    name: String,
    done: (message: String) -> Unit,
) {
    scope.launch {
        createListAndRefresh(repo, name, done, creatingList, scope, lists)
    }
}

/**
 * Creates the list; on success the dialog closes and the lists reload, on failure [done] gets the
 * server's reason (a duplicate or invalid name, the list limit) to show under the field.
 */
private suspend fun createListAndRefresh(
    repo: SleeplessRepository,
    name: String,
    done: (message: String) -> Unit,
    creatingList: MutableState<Boolean>,
    scope: CoroutineScope,
    lists: MutableState<ListsState>,
) {
    // On success, creatingList becomes false, which closes the dialog, and a fresh loadLists
    // starts. On failure, creatingList stays true, so the dialog stays open and done shows the
    // message.
    runCatching { repo.createWatchList(name) }
        .onSuccess {
            creatingList.value = false
            loadLists(scope, repo, lists)
        }
        .onFailure { done(ApiErrors.message(it, "Couldn't create the list.")) }
}

// One row of the watch-list screen: a thumbnail resolved in the background,
// the list name, its video count and a chevron.
@Composable
private fun WatchListRow(repo: SleeplessRepository, wl: WatchList, onClick: () -> Unit) {
    // Keyed on thumbUrl, so a new thumbnail value resets to null and shows the placeholder until
    // the new value resolves.
    var thumb by remember(wl.thumbUrl) { mutableStateOf<String?>(null) }
    // A failed lookup leaves the placeholder icon in place.
    LaunchedEffect(wl.thumbUrl) { thumb = runCatching { repo.absolute(wl.thumbUrl) }.getOrNull() }

    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .width(104.dp)
                .aspectRatio(16f / 9f)
                .brandCard(fill = Surface2),
            contentAlignment = Alignment.Center
        ) {
            // With no resolved thumbnail, the playlist icon fills the box in its place.
            if (thumb != null)
                AsyncImage(
                    model = fadeModel(thumb), contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(CardRadius)),
                    contentScale = ContentScale.Crop
                )
            else Icon(Icons.AutoMirrored.Filled.PlaylistPlay, null, tint = TextMut)
            // The video count pill sits over the bottom-end corner of the thumbnail box in both
            // cases.
            Pill(wl.count.toString(), modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp))
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(wl.name, style = MaterialTheme.typography.titleMedium, color = TextHi, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            // For example, a default list with 1 video reads "Default · 1 video" in amber, and
            // another list with 3 videos reads "3 videos" in the muted colour.
            Kicker(
                (if (wl.isDefault()) "Default · " else "") + "${wl.count} video${if (wl.count == 1) "" else "s"}",
                color = if (wl.isDefault()) Amber else TextMut
            )
        }
        Icon(Icons.Filled.ChevronRight, null, tint = TextMut)
    }
}

/** Channel row with avatar, subscriber count, live badge and a "Manage" link. */
@Composable
private fun MyChannelRow(repo: SleeplessRepository, c: Channel, onClick: () -> Unit) {
    // Resolved again whenever c.image changes. The avatar gets null until the lookup returns.
    var img by remember(c.image) { mutableStateOf<String?>(null) }
    LaunchedEffect(c.image) { img = repo.absolute(c.image) }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(img, c.name, 48.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(c.name, color = TextHi, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            Kicker("${compactCount(c.subscribers)} subscribers", color = TextMut)
        }
        // The live badge and its spacing appear only for channels that are live.
        if (c.isLive) { LiveBadge(); Spacer(Modifier.width(8.dp)) }
        Kicker("Manage", color = RedBright)
        Icon(Icons.Filled.ChevronRight, null, tint = RedBright)
    }
}

/** The label over one group of the editor. */
@Composable
private fun RailLabel(text: String) = SectionHeader(text)

/**
 * Editor for one channel's name, description, topic and links, above a list of its posts. The
 * field states are keyed on channel.id, so another channel starts from its own values, and topic
 * always starts blank. The saving flag and the status message are not keyed on the channel.
 */
@Composable
private fun ChannelManageEditor(
    repo: SleeplessRepository,
    nav: NavHostController,
    channel: Channel,
    onBack: () -> Unit,
) {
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
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val scope = rememberCoroutineScope()

    // A failed fetch leaves an empty list, which shows the "No posts yet." line.
    LaunchedEffect(channel.id) {
        videos.value = runCatching { repo.channelVideos(channel.id) }.getOrElse { emptyList() }
    }
    Column(Modifier.fillMaxSize().background(ink)) {
        // The top bar's back action calls onBack, which returns to the Library and reloads it.
        SleeplessTopBar(channel.name.uppercase(), onBack)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            item { RailLabel("Details") }
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // Only name, description and topic live in this item. The link fields and the
                    // save button are in channelManageEditorContent.
                    ChannelEditorField(name.value, { name.value = it }, "Channel name")
                    ChannelEditorField(description.value, { description.value = it }, "Description", 3)
                    ChannelEditorField(topic.value, { topic.value = it }, "Topic")
                }
            }
            item { RailLabel("Optional links — leave blank to keep") }
            item {
                // Receives the state holders, not their values, so save reads whatever the fields
                // contain when the button is tapped.
                channelManageEditorContent(
                    name, scope, topic, description, steam, patreon, discord, youtube, x, web,
                    saving, message, repo, channel,
                )
            }
            item { RailLabel("Posts") }
            if (videos.value.isEmpty()) item {
                Text("No posts yet.", color = ink200, fontSize = 12.sp,
                    modifier = Modifier.padding(16.dp))
            }
            // Rows are keyed by video id. Each row navigates to the route it passes back.
            items(videos.value, key = { it.id }) { v ->
                VideoRow(v, repo) { nav.navigate(it) }
            }
        }
    }
}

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
    // Delegates read and write the caller's holders. The text fields are read-only here and are
    // read when the map is built.
    var saving by savingState
    var message by messageState
    val name by nameState
    val description by descriptionState
    val steam by steamState
    val patreon by patreonState
    val discord by discordState
    val youtube by youtubeState
    val x by xState
    val website by websiteState
    val topic by topicState
    // Set before launching, so the button shows loading at once and any earlier message
    // disappears.
    saving = true
    message = null
    scope.launch {
        runCatching {
            // The eight profile keys are always in the map, each value trimmed. A blank field is
            // sent as an empty string.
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
            // The topic is the only optional key. For example, "   " is left out, while " games "
            // is sent as "games".
            if (topic.isNotBlank()) fields["topic"] = topic.trim()
            repo.updateChannel(channel.id, fields)
        }.onSuccess { saving = false; message = "Saved." to true }
            .onFailure { saving = false; message = ApiErrors.message(it, "Save failed.") to false }
    }
}

/**
 * Outlined field in the brand style. It is single-line only when minLines is 1, so the description
 * field, with 3, can wrap.
 */
@Composable
private fun ChannelEditorField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    minLines: Int = 1,
) {
    val colors = brandFieldColors()
    val shape = RoundedCornerShape(buttonRadius)
    OutlinedTextField(
        value = value, onValueChange = onChange,
        label = { Text(label) },
        singleLine = minLines == 1,
        minLines = minLines,
        shape = shape,
        colors = colors,
        modifier = Modifier.fillMaxWidth(),
    )
    // Spacing after each field lets callers stack fields without adding their own spacers.
    Spacer(Modifier.height(10.dp))
}

// List item of the channel management editor: link fields, status message and save button.
@Composable
private fun LazyItemScope.channelManageEditorContent(
    nameState: MutableState<String>, scope: CoroutineScope, topicState: MutableState<String>, descriptionState: MutableState<String>, steamState: MutableState<String>, patreonState: MutableState<String>,
    discordState: MutableState<String>, youtubeState: MutableState<String>, xState: MutableState<String>, websiteState: MutableState<String>, savingState: MutableState<Boolean>, messageState: MutableState<Pair<String, Boolean>?>, repo: SleeplessRepository, channel: Channel,
) {
    // The six link fields, the status line and the save button, all kept in one list item.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    ChannelEditorField(steamState.value, { steamState.value = it }, "Steam URL")
                    ChannelEditorField(patreonState.value, { patreonState.value = it }, "Patreon URL")
                    ChannelEditorField(discordState.value, { discordState.value = it }, "Discord URL")
                    ChannelEditorField(youtubeState.value, { youtubeState.value = it }, "YouTube URL")
                    ChannelEditorField(xState.value, { xState.value = it }, "X URL")
                    ChannelEditorField(websiteState.value, { websiteState.value = it }, "Website URL")
                    // The pair holds the message text and a success flag. The flag picks the
                    // positive colour or red.
                    messageState.value?.let { (text, ok) ->
                        Text(text, color = if (ok) positive else redBright, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(10.dp))
                    }
                    // Disabled while the name is blank. The loading state follows the saving flag
                    // that save sets and clears.
                    PrimaryButton(
                        "Save changes",
                        onClick = {
                            save(scope, savingState, messageState, repo, channel, nameState, descriptionState, steamState, patreonState, discordState, youtubeState,
                                xState, websiteState, topicState)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = nameState.value.isNotBlank(),
                        loading = savingState.value)
    }
}
