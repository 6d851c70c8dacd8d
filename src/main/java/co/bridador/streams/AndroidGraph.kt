package co.bridador.streams

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import co.bridador.streams.data.ApiClient
import co.bridador.streams.data.AuthHttp
import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.TokenVault
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.download.AndroidDownloads
import co.bridador.streams.playback.AndroidPlayerEngine
import co.bridador.streams.playback.PlayerHost
import coil3.ImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import io.ktor.client.engine.okhttp.OkHttp

/**
 * The process-wide wiring: settings and token stores, the API client, the repository, the player,
 * the downloads and the image loader, each built once. [init] runs first, from the Application.
 *
 * The server is the user's setting: [SessionStore.baseUrl] is the saved server URL, and the
 * default given to [init] only stands until one is saved. Every API call, media request and image
 * reads it at request time.
 */
object AndroidGraph {
    private lateinit var app: Application

    lateinit var session: SessionStore
        private set
    lateinit var vault: TokenVault
        private set
    lateinit var repository: SleeplessRepository
        private set

    /** The one player for the process. */
    val player: PlayerHost by lazy { PlayerHost(AndroidPlayerEngine(app)) }

    val downloads: AndroidDownloads by lazy { AndroidDownloads(app, session) }

    @Volatile private var loader: ImageLoader? = null

    /** Builds the graph on the first call; later calls keep what was built. */
    @Synchronized
    fun init(app: Application, baseUrl: String) {
        if (this::repository.isInitialized) return
        this.app = app
        val settings = store(app, "settings")
        vault = TokenVault(store(app, "vault"), legacy = settings)
        session = SessionStore(settings, vault, baseUrl)
        val http = ApiClient.create(OkHttp.create(), session)
        val api = SleeplessApi(http) { session.currentBaseUrl() }
        repository = SleeplessRepository(session, api)
    }

    /** Coil's loader, fetching over the authenticated client. */
    fun imageLoader(context: Context): ImageLoader =
        loader ?: synchronized(this) {
            loader ?: ImageLoader.Builder(context.applicationContext)
                .components { add(OkHttpNetworkFetcherFactory(callFactory = { AuthHttp.client(session) })) }
                .build()
                .also { loader = it }
        }

    private fun store(app: Application, name: String): DataStore<Preferences> =
        PreferenceDataStoreFactory.create { app.preferencesDataStoreFile(name) }
}
