package co.bridador.streams.data.repo

import co.bridador.streams.data.BlockSet
import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.model.CommunityInfo
import co.bridador.streams.data.model.Directory
import co.bridador.streams.data.model.LoginRequest
import co.bridador.streams.data.model.Over18Request
import co.bridador.streams.data.model.QrApproveRequest
import co.bridador.streams.data.model.SimpleResult
import co.bridador.streams.data.model.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SleeplessRepository(private val session: SessionStore, private val api: SleeplessApi) {

    @Volatile private var communityCached: CommunityInfo? = null
    private var dirAt: Long = 0L
    private var dirCached: Directory? = null
    @Volatile private var historySupported: Boolean? = null
    @Volatile private var localLoaded: Boolean = false
    @Volatile private var over18Cached: Boolean? = null
    @Volatile private var meCached: User? = null
    @Volatile private var termsOk: Boolean? = null
    @Volatile private var upcomingSupported: Boolean? = null

    // Sub-repositories, created on first use
    val posts: CommunityPostsRepo by lazy { CommunityPostsRepo(api.posts, this) }
    val analytics: AnalyticsRepo by lazy { AnalyticsRepo(api.analytics) }
    val studio: StudioRepo by lazy { StudioRepo(api.studio, this) }
    val cards: CardsRepo by lazy { CardsRepo(api.cards, this) }

    private val _blocks = MutableStateFlow(BlockSet())
    val blockSet: StateFlow<BlockSet> = _blocks
    @Volatile private var serverBlocks: BlockSet = BlockSet()

    val tokenFlow: Flow<String?> get() = session.token

    // sessions
    suspend fun login(email: String, password: String): User {
        val res = api.login(LoginRequest(email, password))
        session.save(res.token)
        return res.user
    }

    suspend fun logout() {
        runCatching { api.logout() } // the local session is cleared even if this call fails
        session.clear()
        over18Cached = null
        meCached = null
        termsOk = null
        serverBlocks = BlockSet()
        _blocks.value = BlockSet()
        localLoaded = false
    }

    suspend fun me(): User = api.me().also { over18Cached = it.over18; meCached = it }
    suspend fun myId(): Int? = meCached?.id ?: runCatching { me().id }.getOrNull()

    // 18+ gate. Defaults to false when the current user can't be fetched.
    suspend fun isOver18(): Boolean = over18Cached ?: (runCatching { me().over18 }.getOrDefault(false))
    suspend fun setOver18(v: Boolean) {
        api.setOver18(Over18Request(v))
        over18Cached = v
    }

    // QR login. A signed-in client approves a code; loginWithQr exchanges that code
    // for a session token.
    suspend fun approveQrLogin(code: String): SimpleResult = api.approveQrLogin(QrApproveRequest(code))
    // A non-blank `host` retargets the backend before the code is exchanged.
    suspend fun loginWithQr(code: String, host: String?): User {
        if (!host.isNullOrBlank()) setBaseUrl(host)
        val res = api.qrLogin(QrApproveRequest(code))
        session.save(res.token)
        over18Cached = res.user.over18
        return res.user
    }

}
