package co.bridador.streams.data.repo

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.BlockSet
import co.bridador.streams.data.ReportTarget
import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.model.ReportRequest
import co.bridador.streams.data.model.ReportResponse
import co.bridador.streams.data.model.TermsAcceptRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class SleeplessRepository internal constructor(
    private val session: SessionStore,
    private val api: SleeplessApi,
) {
    @Volatile
    private var localLoaded = false

    /** Cached answer of [needsTerms], inverted; `null` until checked. */
    @Volatile
    private var termsOk: Boolean? = null

    private val _blocks = MutableStateFlow(BlockSet.of(emptyList()))
    val blockSet: StateFlow<BlockSet> = _blocks.asStateFlow()

    @Volatile
    private var serverBlocks: BlockSet = BlockSet.of(emptyList())

    /** `true` when the signed-in member still needs to accept the current ToS. */
    suspend fun needsTerms(): Boolean {
        // A cached result skips the network entirely until invalidateTerms clears it.
        termsOk?.let { return !it }
        val ok = try {
            val s = api.termsStatus()
            // Terms that aren't required count as accepted.
            s.accepted || !s.required
        } catch (t: Throwable) {
            // Only a missing route falls back to the locally stored version. Any other error
            // propagates and leaves termsOk unset, so the next call asks the server again.
            if (!ApiErrors.isRouteMissing(t)) throw t
            session.termsAcceptedLocally() == community().termsVersion
        }
        termsOk = ok
        return !ok
    }

    suspend fun acceptTerms(version: String) {
        try {
            api.acceptTerms(TermsAcceptRequest(version))
        } catch (t: Throwable) {
            // A missing route is not an error here; acceptance is then recorded only locally.
            if (!ApiErrors.isRouteMissing(t)) throw t
        }
        // This is recorded even when the server call succeeded, so the local fallback in
        // needsTerms can compare it against the community's termsVersion.
        session.setTermsAcceptedLocally(version)
        termsOk = true
    }

    fun invalidateTerms() {
        termsOk = null
    }

    /** Submits a report on [target]. Returns `null` if the route isn't deployed. */
    suspend fun report(
        target: ReportTarget,
        reason: String,
        note: String? = null,
    ): ReportResponse? =
        try {
            api.report(
                ReportRequest(
                    targetType = target.type,
                    targetId = target.id,
                    reason = reason,
                    note = note?.trim()?.takeIf { it.isNotEmpty() },
                    context = target.context,
                    streamer = target.channelLoc,
                    username = target.username,
                )
            )
        } catch (t: Throwable) {
            // Only a missing route yields null; every other failure is rethrown.
            if (ApiErrors.isRouteMissing(t)) null else throw t
        }

    // ---- Blocked usernames ---------------------------------------------------------------
    //   • `_blocks`          — the effective MutableStateFlow behind [blockSet].
    //   • `serverBlocks`     — the BlockSet last known from the server.
    //   • localBlocks in DS  — blocks stored locally in the session.
    // On the first call to blocks() we seed _blocks from `server ∪ local`.

    /** Returns the current block set, merging in the locally stored blocks on first use. */
    private suspend fun blocks(): BlockSet {
        if (!localLoaded) {
            // Only the first value of localBlocks is read, and it is merged just once.
            _blocks.value = serverBlocks + BlockSet.of(session.localBlocks.first())
            localLoaded = true
        }
        return _blocks.value
    }

    /** Fetches the blocked users from the server; any failure is ignored. */
    suspend fun refreshBlocks() {
        runCatching { blockedUsers() }
    }
}
