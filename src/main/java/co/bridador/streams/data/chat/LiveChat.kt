/*
 * Maintains one chat-room session over HTTP long-polling with XML bodies. run opens a session,
 * authenticates, binds a resource and joins the room, then polls forever; on any non-fatal error
 * it clears the session and reconnects after a growing delay. Every request goes through request
 * or poll, which take the next rid, post through the injected post function, parse the reply and
 * turn terminate bodies into errors. Each parsed reply, whether from connecting, joining, polling
 * or sending, passes through handle, which filters, dedupes, masks and appends room messages to
 * the messages flow. send works only once sid is set and joined is true.
 */
package co.bridador.streams.data.chat

import co.bridador.streams.data.model.ChatInfo
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlin.random.Random
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Live chat for one room over BOSH.
 *
 * A single long-lived loop posts `wait=50` polls that the server may hold until it has something
 * to deliver. Status + messages are observable; [run] drives the connection and reconnects with backoff.
 */
class LiveChat(
    private val info: ChatInfo,
    /** POSTs a raw XML body and returns the response body. */
    private val post: suspend (xml: String) -> String,
    private val maxMessages: Int = 200,
) {
    /**
     * Holds at most maxMessages entries, oldest first; only handle replaces it.
     */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _status = MutableStateFlow<ChatStatus>(ChatStatus.Connecting)
    val status: StateFlow<ChatStatus> = _status.asStateFlow()

    private val roomJid = "${info.room}@${info.roomService}"
    /**
     * Mutable because a nick conflict on join appends a suffix, and the changed nick is kept for
     * later reconnects and for marking the user's own messages.
     */
    private var nick: String = info.nick.ifBlank { "viewer" }

    /**
     * Patterns that are blank or fail to compile are dropped, so one bad pattern disables only
     * itself.
     */
    private val masks = compile(info.maskPatterns)
    private val rejects = compile(info.rejectPatterns)
    /**
     * Lowercased here because handle compares the lowercased room nickname against this set.
     */
    private val blocked = info.blockedNicks.map { it.lowercase() }.toSet()
    private val banned = info.bannedMessageIds.toSet()

    /**
     * ridLock guards only the rid counter, while sendLock keeps user sends from overlapping each
     * other; polls never take sendLock.
     */
    private val ridLock = Mutex()
    private val sendLock = Mutex()

    /**
     * Starts at a random value and is never reset across reconnects, so each new session keeps
     * counting upward.
     */
    private var rid = Random.nextLong(1_000_000, 4_000_000_000) // monotonic, strictly increasing
    /**
     * Volatile because send reads these from whatever coroutine calls it while run writes them.
     */
    @Volatile private var sid: String? = null
    @Volatile private var joined = false

    /**
     * Not cleared on reconnect, so the history replayed after a re-join (up to HISTORY stanzas)
     * isn't shown twice.
     */
    private val seen = HashSet<String>()  // dedupe by stanza id
    private var localSeq = 0              // fallback ids for stanzas without any id

    companion object {
        const val MAX_LEN = 750
        const val HISTORY = 40
        const val WAIT = 50
        const val NS_BOSH = "http://jabber.org/protocol/httpbind"

        /**
         * Matching is case-insensitive for both the mask and the reject lists.
         */
        fun compile(patterns: List<String>): List<Regex> = patterns
            .filter { it.isNotBlank() }
            .mapNotNull { runCatching { it.toRegex(RegexOption.IGNORE_CASE) }.getOrNull() }
    }

    /** The connect/poll loop. Runs until cancelled or a fatal error, reconnecting with exponential backoff. */
    suspend fun run() {
        // attempt is reset only after connect succeeds, so repeated failures during connect keep
        // lengthening the delay.
        var attempt = 0
        var lastError: Exception? = null
        try {
            while (true) {
                try {
                    _status.value = ChatStatus.Connecting
                    connect()
                    attempt = 0
                    _status.value = ChatStatus.Live
                    pollLoop()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: FatalChatError) {
                    _status.value = ChatStatus.Failed(e.message ?: "Chat isn't available.")
                    // Sends a terminate body even if the caller is being cancelled, then ends run
                    // without rethrowing, leaving the status at Failed.
                    withContext(NonCancellable) { leave() }
                    return
                } catch (e: Exception) {
                    lastError = e
                }
                // Clearing sid and joined before the wait makes send report NotConnected during
                // the backoff.
                sid = null; joined = false; attempt++
                val delaySec = minOf(30, 2 shl minOf(attempt, 4))   // 4,8,16,30,30…
                _status.value = ChatStatus.Reconnecting(friendly(lastError), delaySec)
                delay(delaySec * 1000L)
            }
        } catch (ce: Throwable) {
            withContext(NonCancellable) { leave() }
            throw ce
        }
    }

    /** Sends one line. Apart from cancellation, every failure collapses to [SendResult.NotConnected]. */
    suspend fun send(raw: String): SendResult {
        // Whitespace is trimmed before the 750-character cap, so a line of only spaces returns
        // Empty.
        val text = raw.trim().take(MAX_LEN)
        if (text.isEmpty()) return SendResult.Empty
        // Reject patterns run on the capped text before any connection check, so a rejected
        // message is refused even while offline.
        if (rejects.any { it.containsMatchIn(text) }) {
            return SendResult.Rejected("That message contains hateful language, which the Community Guidelines do not allow.")
        }
        // Reads sid once, so the whole send uses one session even if run clears the field
        // meanwhile.
        val cur = sid ?: return SendResult.NotConnected
        if (!joined) return SendResult.NotConnected
        val stanza = "<message xmlns='jabber:client' to='${Xml.escape(roomJid)}' type='groupchat'>" +
            "<body>${Xml.escape(text)}</body></message>"
        return try {
            // Serialized so two sends can't overlap; any response is handled like a poll's.
            sendLock.withLock { handle(request(cur, stanza)) }
            SendResult.Sent
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            SendResult.NotConnected
        }
    }

    // ---- connection ----

    private suspend fun connect() {
        joined = false  // a reconnected session isn't inside the room until it re-joins

        val body = Xml.parse(
            post(
                "<body content='text/xml; charset=utf-8' hold='1' rid='${nextRid()}' " +
                    "to='${Xml.escape(info.domain)}' ver='1.6' wait='$WAIT' xml:lang='en' " +
                    "xmpp:version='1.0' xmlns='$NS_BOSH' xmlns:xmpp='urn:xmpp:xbosh'/>",
            ),
        )
        // A terminate here comes before this session has an id, which is why checkTerminate treats
        // item-not-found as fatal while sid is still null.
        checkTerminate(body)
        val newSid = body.attr("sid") ?: throw ChatError("No chat session.")
        sid = newSid
        // The features may arrive in this reply or in a later poll; waitFor hands any messages
        // that arrive meanwhile to handle.
        waitFor(newSid, body) { it.find("mechanisms") != null || (it.name == "stream:features" && it.children.isNotEmpty()) }

        // SASL PLAIN with an empty authzid.
        val local = info.jid.substringBefore('@')
        // SASL PLAIN layout: a NUL, the user name, a NUL, then the password, Base64-encoded; the
        // user name is the part of info.jid before '@'.
        val creds = Base64.encode("\u0000${local}\u0000${info.password}".encodeToByteArray())
        val auth = request(
            newSid,
            "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>$creds</auth>",
        )
        val verdict = waitFor(newSid, auth) { it.name == "success" || it.name == "failure" }
        // Bad credentials are fatal, so run stops instead of retrying the same login.
        if (verdict.name == "failure") {
            throw FatalChatError("Couldn't sign in to chat. Sign out and back in, then try again.")
        }

        // Stream restart + resource binding.
        val restart = Xml.parse(
            post(
                "<body rid='${nextRid()}' sid='$newSid' to='${Xml.escape(info.domain)}' " +
                    "xml:lang='en' xmpp:restart='true' xmlns='$NS_BOSH' xmlns:xmpp='urn:xmpp:xbosh'/>",
            ),
        )
        checkTerminate(restart)
        waitFor(newSid, restart) { it.find("bind") != null || it.name == "bind" }

        val bindIq = request(
            newSid,
            "<iq xmlns='jabber:client' type='set' id='bind_1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>" +
                "<resource>app-${Random.nextInt(100_000, 999_999)}</resource></bind></iq>",
        )
        // Matches on the bind_1 id so an unrelated iq in the same response isn't taken as the bind
        // result.
        val boundIq = waitFor(newSid, bindIq) { it.name == "iq" && it.attr("id") == "bind_1" }
        if (boundIq.attr("type") == "error") throw ChatError("Chat refused the connection.")

        // Establish a session before joining.
        handle(
            request(
                newSid,
                "<iq xmlns='jabber:client' type='set' id='sess_1'>" +
                    "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>",
            ),
        )

        // join receives newSid directly rather than rereading the volatile field.
        join(newSid)
    }

    private suspend fun join(s: String, retriedNick: Boolean = false) {
        // Empty when there is no room password, so the x element then carries only the history
        // request.
        val pw = info.roomPassword?.let { "<password>${Xml.escape(it)}</password>" }.orEmpty()
        val join = "<presence xmlns='jabber:client' to='${Xml.escape("$roomJid/$nick")}'>" +
            "<x xmlns='http://jabber.org/protocol/muc'><history maxstanzas='$HISTORY'/>$pw</x></presence>"

        var reply = request(s, join)
        // The join reply and up to four polls are each checked; no poll is sent after the last.
        repeat(5) { n ->
            val err = reply.children.firstOrNull { it.name == "presence" && it.attr("type") == "error" }
            if (err != null) {
                val cond = err.child("error")?.children?.firstOrNull()?.name
                // On the first conflict the nick is cut to 20 characters and suffixed, e.g.
                // "viewer" becomes "viewer_app", and join runs once more with retriedNick set; a
                // second conflict falls through to the fatal message.
                if (cond == "conflict" && !retriedNick) {
                    nick = nick.take(20) + "_app"
                    join(s, retriedNick = true)
                    return
                }
                throw FatalChatError(
                    when (cond) {
                        "not-authorized" -> "This chat needs an invite."
                        "registration-required", "registration-required-error" -> "This chat is members-only."
                        "forbidden" -> "You've been banned from this chat."
                        "conflict" -> "Your name is already in use in this chat."
                        else -> "Couldn't join the chat."
                    },
                )
            }
            // Join confirmed = our own presence echo (status 110).
            val ownSelf = reply.children.firstOrNull { p ->
                p.name == "presence" && p.attr("type") == null &&
                    (p.find("x")?.all("status")?.any { it.attr("code") == "110" } == true)
            }
            // Handled before the join check so history messages arriving with the join replies are
            // still shown.
            handle(reply)
            if (ownSelf != null) {
                joined = true
                return
            }
            if (n < 4) reply = poll(s)
        }
        joined = true // no confirmation after four polls: treat the room as joined anyway
    }

    private suspend fun pollLoop() {
        while (true) {
            // Ends the loop with a retryable error if leave cleared sid.
            val s = sid ?: throw ChatError("Chat disconnected.")
            handle(poll(s))
        }
    }

    private suspend fun leave() {
        // Nothing to send if no session exists; sid and joined are cleared before the post so
        // sends stop at once.
        val s = sid ?: return
        sid = null
        joined = false
        // Errors from the terminate post are ignored because the session is being abandoned either
        // way.
        runCatching {
            post(
                "<body rid='${nextRid()}' sid='$s' type='terminate' xmlns='$NS_BOSH'>" +
                    "<presence xmlns='jabber:client' type='unavailable'/></body>",
            )
        }
    }

    // ---- wire ----

    /** An empty poll, which the server may hold for up to [WAIT] seconds. */
    private suspend fun poll(s: String): XmlNode {
        val node = Xml.parse(post("<body rid='${nextRid()}' sid='$s' xmlns='$NS_BOSH'/>"))
        checkTerminate(node)
        return node
    }

    /** A request carrying [payload]. */
    private suspend fun request(s: String, payload: String): XmlNode {
        val node = Xml.parse(
            post("<body rid='${nextRid()}' sid='$s' xmlns='$NS_BOSH'>$payload</body>"),
        )
        checkTerminate(node)
        return node
    }

    /** Runs polls until [match] finds its target stanza in a response. */
    private suspend fun waitFor(s: String, start: XmlNode, match: (XmlNode) -> Boolean): XmlNode {
        var body = start
        // Checks the start and at most six polled responses before giving up with a retryable error;
        // no poll is sent after the last.
        repeat(7) { n ->
            body.children.firstOrNull(match)?.let { return it }
            for (node in body.children) node.children.firstOrNull(match)?.let { return it } // also one level down
            // Responses that don't contain the target still have their messages delivered, so
            // nothing is lost while waiting.
            handle(body)
            if (n < 6) body = poll(s)
        }
        throw ChatError("Chat didn't answer.")
    }

    private fun checkTerminate(body: XmlNode) {
        // Only bodies whose type is terminate raise; every other body passes through unchanged.
        if (body.attr("type") != "terminate") return
        when (val cond = body.attr("condition")) {
            "host-unknown" -> throw FatalChatError("Chat isn't available on this server.")
            "item-not-found" -> if (sid == null) {
                throw FatalChatError("Chat isn't available on this server.")
            } else {
                throw ChatError("Chat disconnected.")
            }
            else -> throw ChatError("Chat disconnected.")
        }
    }

    /** rid must be strictly increasing per session: a mutex keeps concurrent sends unique. */
    private suspend fun nextRid(): Long = ridLock.withLock { rid += 1; rid }

    // ---- parsing ----

    private fun handle(body: XmlNode) {
        val incoming = ArrayList<ChatMessage>()
        for (st in body.children) {
            // Only groupchat messages with a body whose sender starts with this room's address,
            // ignoring case, are kept.
            if (st.name != "message" || st.attr("type") != "groupchat") continue
            val msgBody = st.child("body")?.text ?: continue
            val from = st.attr("from").orEmpty()
            if (!from.startsWith(roomJid, ignoreCase = true)) continue

            // The part after '/' is the sender's room nickname; an empty one means the room
            // itself, shown as SERVER and flagged as a system message.
            val res = from.substringAfter('/', "")
            val stableId = st.all("stanza-id").firstOrNull()?.attr("id")
            // Banned ids are dropped only when the message carries a delay element, that is, when
            // it is replayed history.
            if (stableId != null && st.child("delay") != null && stableId in banned) continue
            if (res.isNotEmpty() && res.lowercase() in blocked) continue

            // Prefers the server's stanza-id, then the stanza's own id, then a local counter such
            // as local-0, local-1.
            val id = stableId ?: st.attr("id") ?: "local-${localSeq++}"
            if (!seen.add(id)) continue // already shown

            // The body is cut to 1500 characters before masking, and mine compares against the
            // current nick, so after a conflict rename only the suffixed name counts as the user's
            // own.
            incoming.add(
                ChatMessage(
                    id = id,
                    nick = res.ifEmpty { "SERVER" },
                    text = mask(msgBody.take(1500)),
                    mine = res.equals(nick, ignoreCase = true),
                    system = res.isEmpty(),
                ),
            )
        }
        if (incoming.isNotEmpty()) {
            // Appends, then keeps the newest maxMessages; with 200 shown and 10 new, the 10 oldest
            // are dropped.
            _messages.value = (_messages.value + incoming).takeLast(maxMessages)
        }
    }

    /**
     * Each pattern runs on the output of the previous one, so a later pattern can match text that
     * includes an earlier "****".
     */
    private fun mask(text: String): String = masks.fold(text) { acc, re -> re.replace(acc, "****") }

    /**
     * Turns the last error into the reason shown in Reconnecting; any exception other than
     * ChatError or XmlException reads as a lost connection.
     */
    private fun friendly(e: Exception?): String = when (e) {
        is ChatError -> e.message ?: "Chat disconnected."
        is XmlException -> "Chat sent something unexpected."
        else -> "Connection lost."
    }

    /**
     * Retryable: run catches it as a plain Exception and reconnects, while its FatalChatError
     * subclass is caught earlier and ends run.
     */
    private open class ChatError(message: String) : Exception(message)

    /** A terminal condition: reconnecting can't fix it (host unknown, bad credentials, banned). */
    private class FatalChatError(message: String) : ChatError(message)
}
