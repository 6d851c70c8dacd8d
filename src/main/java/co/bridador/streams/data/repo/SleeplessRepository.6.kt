package co.bridador.streams.data.repo

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.BlockSet
import co.bridador.streams.data.LocalBlock
import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.model.BlockedUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class SleeplessRepository(
    private val api: SleeplessApi,
    private val session: SessionStore,
) {

    // `_blocks` is the single reactive block set the hard filters read, merged
    // from the server half (`serverBlocks`) and the client's local blocks.
    private val _blocks = MutableStateFlow(BlockSet.NONE)

    @Volatile
    private var serverBlocks: BlockSet = BlockSet.NONE

    @Volatile
    private var localLoaded = false

    /**
     * The blocked-user list for the management screen: the server's entries
     * plus blocks held only on this client (`localBlocks`). Local entries are
     * deduped against the server's by username, so a block the server does
     * persist shows one row. Also feeds [_blocks] so a list fetched anywhere
     * refreshes the hard filter.
     */
    suspend fun blockedUsers(): List<BlockedUser> {
        val server = try {
            api.blocks().users
        } catch (e: Throwable) {
            // A missing route counts as an empty server list, so local-only blocks still show.
            if (ApiErrors.isRouteMissing(e)) emptyList() else throw e
        }
        val local = session.localBlocks.first()
        serverBlocks = BlockSet(
            server.mapNotNull { it.userId }.toSet(),
            server.map { it.username }.toSet(),
        )
        _blocks.value = serverBlocks + BlockSet.of(local)
        localLoaded = true

        // Lowercased so a server "Ann" hides a local "ann".
        val serverNames = server.map { it.username.lowercase() }.toSet()
        val localRows = local
            .filterNot { it.username.lowercase() in serverNames }
            .map { BlockedUser(userId = it.userId, username = it.username) }
        return server + localRows
    }

    /** Block a user. True if the server confirmed it, false when it was kept
     *  on-device instead; the block is hard-filtered either way. */
    suspend fun block(userId: Int?, username: String?): Boolean {
        // The server is tried only with a userId. A missing route falls back to on-device storage,
        // while any other error propagates with nothing stored.
        val confirmed = if (userId != null && try { api.block(userId); true } catch (e: Throwable) { if (ApiErrors.isRouteMissing(e)) false else throw e }) {
            serverBlocks = serverBlocks + BlockSet(setOf(userId), setOf(username))
            true
        } else {
            // On-device fallback: store the block locally unless it is already there.
            val current = session.localBlocks.first()
            // A local entry counts as a duplicate if the ids match or the usernames match ignoring
            // case.
            if (current.none { (userId != null && it.userId == userId) || it.username.equals(username, ignoreCase = true) }) {
                session.setLocalBlocks(current + LocalBlock(userId, username))
            }
            false
        }
        // Rebuilt on both paths, so the hard filter picks up the new block whether it landed on
        // the server or locally.
        _blocks.value = serverBlocks + BlockSet.of(session.localBlocks.first())
        return confirmed
    }

}
