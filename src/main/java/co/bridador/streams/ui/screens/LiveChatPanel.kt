/*
 * Shows a channel's live chat and the tab bar that sits above it. LiveChatPanel first asks the
 * repository for the channel's chat info and keeps one of three panel states: loading, an
 * explanatory "off" message, or ready. Only the ready state mounts ChatRoom. ChatRoom starts a
 * LiveChat session, collects its messages and connection status together with the repository's
 * block set, and renders the filtered lines newest-at-bottom above a compose row. Report and block
 * actions are not handled here; they are passed up through the onReport and onBlock callbacks.
 */
package co.bridador.streams.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.SpeakerNotesOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.chat.ChatMessage
import co.bridador.streams.data.chat.ChatStatus
import co.bridador.streams.data.chat.LiveChat
import co.bridador.streams.data.chat.SendResult
import co.bridador.streams.data.model.ChatInfo
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.ui.theme.bottomHairline
import co.bridador.streams.ui.theme.buttonRadius
import co.bridador.streams.ui.theme.ink
import co.bridador.streams.ui.theme.redBright
import co.bridador.streams.ui.theme.sleeplessRed
import co.bridador.streams.ui.theme.surface1
import co.bridador.streams.ui.theme.surface2
import co.bridador.streams.ui.theme.surface3
import co.bridador.streams.ui.theme.textHi
import co.bridador.streams.ui.theme.textMut

import kotlinx.coroutines.launch

/** Stable per-nick color palette. */
private val NickColors = listOf(
    Color(0xFFFF6B72), Color(0xFF7FD1FF), Color(0xFFFFC857),
    Color(0xFF9BE58B), Color(0xFFD6A2FF), Color(0xFFFF9F5A),
    Color(0xFF6EE7D8), Color(0xFFF7A1C4),
)

/**
 * Gives a nick a colour from NickColors. Lowercasing first means "Ana" and "ana" get the same
 * colour. The mask with Int.MAX_VALUE clears the sign bit, so the modulo is never negative. For
 * example, a hash of -7 masks to 2147483641, and 2147483641 % 8 is 1, which picks the second
 * colour.
 */
fun nickColor(nick: String): Color =
    NickColors[(nick.lowercase().hashCode() and Int.MAX_VALUE) % NickColors.size]

/**
 * The panel is in exactly one of these states at a time, and LiveChatPanel renders each one
 * differently.
 */
private sealed interface PanelState {
    /**
     * The state shown while chatInfo is still in flight. It is also restored whenever channelId
     * changes.
     */
    data object Loading : PanelState

    /**
     * Chat can't be shown. It carries the heading and explanation that are displayed in its place.
     */
    data class Off(val title: String, val body: String) : PanelState

    /**
     * Chat is available and enabled. The info is handed on to ChatRoom to open the session.
     */
    data class Ready(val info: ChatInfo) : PanelState
}

/**
 * The platform chat rail for a live channel.
 */
@Composable
fun LiveChatPanel(
    repo: SleeplessRepository,
    channelId: Int,
    terms: TermsGate,
    onReport: (ReportTarget) -> Unit,
    onBlock: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying remember on channelId resets the panel to Loading when the channel changes, so the
    // previous channel's chat is not left on screen during the new fetch.
    var state by remember(channelId) { mutableStateOf<PanelState>(PanelState.Loading) }

    // This effect is keyed on the same channelId. Switching channels cancels the old fetch and
    // starts a new one.
    LaunchedEffect(channelId) {
        // Any exception thrown by chatInfo reaches onFailure instead of leaving the panel stuck in
        // Loading.
        runCatching { repo.chatInfo(channelId) }
            .onSuccess { info ->
                state = when {
                    // No chat info: the server doesn't offer in-app
                    // chat, so point users to the website.
                    info == null -> PanelState.Off(
                        "Live chat is coming soon",
                        "This server doesn't support chat in the app yet. " +
                            "You can chat on the website.",
                    )
                    // This branch is only reached after the null check above, so info is non-null
                    // here. The order of the two branches matters.
                    !info.enabled -> PanelState.Off(
                        "Chat is off",
                        "The streamer turned chat off for this channel.",
                    )
                    else -> PanelState.Ready(info)
                }
            }
            .onFailure {
                // The body text comes from ApiErrors.message, which is given the throwable and a
                // fallback line.
                state = PanelState.Off(
                    "Couldn't open chat",
                    ApiErrors.message(it, "Try again in a moment."),
                )
            }
    }

    // Binding state to s gives the branches a smart-cast snapshot of the delegated property.
    when (val s = state) {
        PanelState.Loading -> Box(modifier.fillMaxSize(), Alignment.Center) {
            CircularProgressIndicator(color = sleeplessRed, strokeWidth = 3.dp)
        }
        is PanelState.Off -> Box(modifier.fillMaxSize(), Alignment.TopStart) {
            // The message is pinned to the top-start of the full panel, while the spinner is
            // centred.
            StateMessage(s.title, s.body, icon = Icons.Filled.SpeakerNotesOff)
        }
        is PanelState.Ready -> ChatRoom(repo, s.info, terms, onReport, onBlock, modifier)
    }
}

/**
 * Runs one chat session for the given info. The session comes from repo.liveChat and is remembered
 * per info, and its run() is launched in an effect tied to this composable. Leaving the screen or
 * receiving a new info therefore cancels it. Messages, status and blocks are collected as state,
 * so any change recomposes the list, the status line and the send button.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatRoom(
    repo: SleeplessRepository,
    info: ChatInfo,
    terms: TermsGate,
    onReport: (ReportTarget) -> Unit,
    onBlock: (String) -> Unit,
    modifier: Modifier,
) {
    val chat = remember(info) { repo.liveChat(info) }
    LaunchedEffect(chat) { chat.run() }

    val messages by chat.messages.collectAsState()
    val status by chat.status.collectAsState()
    val blocks by repo.blockSet.collectAsState()
    // Rebuilt only when messages or blocks change. System lines are never hidden. Any other line
    // is dropped if a blocked name, with its spaces turned into underscores, matches the nick
    // ignoring case; for example, blocking "Big Cat" hides lines from "big_cat".
    val visible = remember(messages, blocks) {
        messages.filterNot {
            !it.system && blocks.names.any { n ->
                n.replace(' ', '_').equals(it.nick, ignoreCase = true)
            }
        }
    }

    // Holds the text in the compose field. It is only cleared after a send comes back as Sent.
    var draft by remember { mutableStateOf("") }
    // Holds the last send error shown under the list. Starting a new send resets it to null.
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the message whose long-press menu is open. Since this is a single value, at most one
    // menu is open at a time.
    var menuFor by remember { mutableStateOf<ChatMessage?>(null) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Stick to the newest message only while the user is already near
    // the bottom — don't yank their scroll position away when they
    // scrolled up to read.
    LaunchedEffect(visible.size) {
        // In the reversed list, index 0 is the newest line at the bottom. The list only follows
        // new messages when one of the newest three items is first visible; if the user has
        // scrolled so that item 5 is first, it stays put.
        if (listState.firstVisibleItemIndex <= 2) listState.animateScrollToItem(0)
    }

    // Reads draft at the moment of the call and ignores blank text. The actual send is handed to
    // terms.require as a block, and inside it the send is launched in the composition's scope.
    fun send() {
        val text = draft
        if (text.isBlank()) return
        error = null
        terms.require {
            scope.launch {
                // Each SendResult updates different state. Sent clears the field, Rejected shows
                // the server's reason, NotConnected shows a retry hint, and Empty changes nothing.
                when (val r = chat.send(text)) {
                    SendResult.Sent -> draft = ""
                    is SendResult.Rejected -> error = r.reason
                    SendResult.NotConnected -> error = "Not connected to chat. Try again in a moment."
                    SendResult.Empty -> {}
                }
            }
        }
    }

    // Laid out top to bottom: an optional status line, the message list taking the remaining
    // height, an optional error, then the compose row.
    Column(modifier.fillMaxSize().background(ink)) {
        when (val st = status) {
            // No status line is drawn while connected.
            ChatStatus.Live -> {}
            ChatStatus.Connecting -> StatusLine("Connecting to chat…", textMut)
            is ChatStatus.Reconnecting -> StatusLine(
                "${st.reason} Reconnecting in ${st.retryInSec}s…", textMut,
            )
            is ChatStatus.Failed -> StatusLine(st.reason, redBright)
        }

        // Newest at the bottom; the list is bottom-anchored.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            reverseLayout = true,
            contentPadding = PaddingValues(vertical = 8.dp),
        ) {
            // The empty hint appears only when connected, so it never shows alongside the
            // connecting or failure line.
            if (visible.isEmpty() && status == ChatStatus.Live) {
                item {
                    Text(
                        "No messages yet. Say hello!",
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
                        color = textMut,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Reversing the list while reverseLayout is on puts the newest message at index 0,
            // drawn at the bottom. Keying items by id keeps each row's menu attached to its
            // message as new lines arrive.
            items(visible.asReversed(), key = { it.id }) { message ->
                Box {
                    // Long-press opens the menu only for other users' non-system lines. The empty
                    // onClick is only there because combinedClickable takes one.
                    ChatLine(
                        m = message,
                        modifier = Modifier.combinedClickable(
                            onClick = {},
                            onLongClick = {
                                if (!message.system && !message.mine) menuFor = message
                            },
                        ),
                    )
                    // The long-press menu opens on the line it was raised for.
                    DropdownMenu(
                        expanded = menuFor?.id == message.id,
                        onDismissRequest = { menuFor = null },
                        containerColor = surface2,
                    ) {
                        // Closes the menu before reporting. The report carries the message id, the
                        // sender's nick and the message text.
                        DropdownMenuItem(
                            text = { Text("Report message", color = textHi) },
                            onClick = {
                                menuFor = null
                                onReport(ReportTarget("chat", message.id, "message", username = message.nick, context = message.text))
                            },
                            modifier = Modifier.heightIn(min = 48.dp),
                            leadingIcon = { Icon(Icons.Filled.Flag, contentDescription = null, tint = textMut) },
                        )
                        // Passes the raw nick to onBlock. Once the repository's block set includes
                        // it, the visible filter above hides that sender's lines.
                        DropdownMenuItem(
                            text = { Text("Block ${message.nick}", color = textHi) },
                            onClick = { menuFor = null; onBlock(message.nick) },
                            modifier = Modifier.heightIn(min = 48.dp),
                            leadingIcon = { Icon(Icons.Filled.Block, contentDescription = null, tint = textMut) },
                        )
                    }
                }
            }
        }

        // The error stays visible until the next send attempt clears it.
        error?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = redBright, style = MaterialTheme.typography.bodySmall) }

        // Compose row; the placeholder shows whether the guidelines
        // still need accepting.
        Row(
            Modifier
                .fillMaxWidth()
                .background(surface1)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .imePadding(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Input longer than MAX_DRAFT, including a paste, is cut to the first 750
            // characters.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it.take(MAX_DRAFT) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                shape = RoundedCornerShape(buttonRadius),
                colors = brandFieldColors(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                placeholder = {
                    Text(
                        when {
                            // The hint depends on info.needsTerms rather than on what
                            // terms.require does at send time.
                            info.needsTerms -> "Accept the guidelines to chat"
                            else -> "Chat as ${info.nick}…"
                        },
                    )
                },
            )
            // Keeps a gap between the field and the send button.
            Spacer(Modifier.width(8.dp))
            // The button only works with non-blank text while Live. The keyboard's Send action
            // calls send() in any status, so a send made while disconnected comes back as
            // NotConnected.
            FilledIconButton(
                onClick = { send() },
                enabled = draft.isNotBlank() && status == ChatStatus.Live,
                shape = RoundedCornerShape(buttonRadius),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = sleeplessRed,
                    contentColor = Color.White,
                    disabledContainerColor = surface3,
                    disabledContentColor = textMut,
                ),
                modifier = Modifier.size(52.dp),
            ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send") }
        }

    }
}

// Longest draft the compose field accepts.
private const val MAX_DRAFT = LiveChat.MAX_LEN

/**
 * Draws a full-width band at the top of the chat. The text and colour are chosen by the caller
 * from the current ChatStatus.
 */
@Composable
private fun StatusLine(text: String, color: Color) {
    Text(
        text,
        Modifier.fillMaxWidth().background(surface1).padding(horizontal = 16.dp, vertical = 6.dp),
        color = color,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * System messages are rendered as muted italic text with no nick. Other messages show the nick in
 * semibold, two spaces, then the text. Your own nick uses redBright and the row gets a faint red
 * tint, while everyone else's nick colour comes from nickColor.
 */
@Composable
private fun ChatLine(m: ChatMessage, modifier: Modifier = Modifier) {
    val line = buildAnnotatedString {
        if (m.system) {
            withStyle(SpanStyle(color = textMut, fontStyle = FontStyle.Italic)) { append(m.text) }
        } else {
            withStyle(
                SpanStyle(
                    color = if (m.mine) redBright else nickColor(m.nick),
                    fontWeight = FontWeight.SemiBold,
                ),
            ) { append(m.nick) }
            append("  ")
            withStyle(SpanStyle(color = textHi)) { append(m.text) }
        }
    }
    Text(
        line,
        modifier = modifier
            .fillMaxWidth()
            .then(if (m.mine) Modifier.background(sleeplessRed.copy(alpha = 0.08f)) else Modifier)
            .padding(horizontal = 16.dp, vertical = 5.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Segment bar for the live channel: live chat and about. A red bar
 * under the selected tab marks the selection; each tab has equal
 * weight and a 48dp tap target.
 */
@Composable
fun LiveTabs(selected: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(ink).bottomHairline(),
        verticalAlignment = Alignment.Top,
    ) {
        // A tab's index in this list is the value passed to onSelect and compared with selected,
        // so 0 is live chat and 1 is about.
        listOf("Live chat", "About").forEachIndexed { i, label ->
            val on = i == selected
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clickable { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) {
                Kicker(label, color = if (on) textHi else textMut)
                // The indicator is a 2dp bar half the tab's width, placed at the bottom centre,
                // and it is drawn only on the selected tab.
                if (on) Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth(0.5f)
                        .height(2.dp)
                        .background(sleeplessRed),
                )
            }
        }
    }
}
