package co.bridador.streams.download

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.StreamKey
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import co.bridador.streams.data.AuthHttp
import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.model.DownloadItem
import co.bridador.streams.data.model.DownloadMeta
import co.bridador.streams.data.model.DownloadSpec
import co.bridador.streams.data.model.DownloadStatus
import co.bridador.streams.data.model.DownloadedCaption
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The Android side of offline video: the media3 [manager] that [StreamsDownloadService] hosts, the
 * player's [playbackDataSourceFactory] that reads finished downloads from the cache and streams the
 * rest over the authenticated client, and [resolve] for items added through the media session.
 *
 * Each download is keyed `video:<id>` (the player's media id). Its [DownloadMeta] travels in the
 * request's data; the poster, the caption files and the last verification time sit in a folder
 * per video beside the media cache. An HLS master is saved at the chosen height (media3's HLS
 * downloader, the variant picked by its stream key); other videos as their progressive file.
 */
@UnstableApi
class AndroidDownloads(context: Context, private val session: SessionStore) : VideoDownloader {
    private val app = context.applicationContext
    private val database by lazy { StandaloneDatabaseProvider(app) }
    private val cache by lazy { SimpleCache(File(app.filesDir, "downloads"), NoOpCacheEvictor(), database) }
    private val upstream: DataSource.Factory = OkHttpDataSource.Factory(AuthHttp.client(session))

    // SimpleCache deletes files it doesn't know in its own folder, so the side files live beside it.
    private val files = File(app.filesDir, "download-files")
    private val verified = ConcurrentHashMap<Int, Long>()
    private val json = Json { ignoreUnknownKeys = true }
    // The manager's listeners and its current downloads belong to the main thread.
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var ticking: Job? = null
    @Volatile private var wifiOnly = true

    override val supported: Boolean = true

    private val itemsFlow = MutableStateFlow<List<DownloadItem>>(emptyList())
    override val items: StateFlow<List<DownloadItem>> = itemsFlow

    private val usedFlow = MutableStateFlow(0L)
    override val storageUsedBytes: StateFlow<Long> = usedFlow

    private val listener = object : DownloadManager.Listener {
        override fun onInitialized(downloadManager: DownloadManager) = refresh()
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) = refresh()
        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) = refresh()
        override fun onRequirementsStateChanged(downloadManager: DownloadManager, requirements: Requirements, notMetRequirements: Int) = refresh()
    }

    val manager: DownloadManager by lazy {
        DownloadManager(app, database, cache, upstream, Executors.newFixedThreadPool(2))
            .also { it.addListener(listener) }
    }

    /** Cached (downloaded) bytes first, the network otherwise; playback writes nothing to the cache. */
    val playbackDataSourceFactory: DataSource.Factory by lazy {
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(app, upstream))
            .setCacheWriteDataSinkFactory(null)
    }

    init {
        // What is on disk is known at once (the revalidation pass reads it on start-up); the
        // saved Wi-Fi-only setting follows.
        refresh()
        main.launch { session.downloadWifiOnly.collect { setWifiOnly(it) } }
    }

    /**
     * The downloaded form of [item] (keyed by its media id) when complete and inside the 30-day
     * rule, else [item] unchanged: the download's address and cache key, so
     * [playbackDataSourceFactory] reads the local copy.
     */
    fun resolve(item: MediaItem): MediaItem =
        manager.downloadIndex.getDownload(item.mediaId)
            ?.takeIf { it.state == Download.STATE_COMPLETED }
            ?.takeIf { d -> toItem(d)?.let { DownloadLogic.expired(System.currentTimeMillis(), it.verifiedAt) } == false }
            ?.request
            ?.let { r -> item.buildUpon().setUri(r.uri).setCustomCacheKey(r.customCacheKey).setMimeType(r.mimeType).setStreamKeys(r.streamKeys).build() }
            ?: item

    override suspend fun start(spec: DownloadSpec) {
        val id = spec.meta.videoId
        val meta = withContext(Dispatchers.IO) {
            val dir = dir(id).apply { mkdirs() }
            val client = AuthHttp.client(session)
            // Poster and captions are kept beside the download; one that can't be fetched is left out.
            spec.meta.copy(
                thumbPath = spec.thumbUrl?.let { fetch(client, it, File(dir, "poster")) },
                captions = spec.captionUrls.mapIndexedNotNull { i, (lang, label, url) ->
                    fetch(client, url, File(dir, "caption-$i.vtt"))?.let { DownloadedCaption(lang, label, it) }
                },
            ).also { writeVerified(id, it.requestedAt) }
        }
        val keys = if (spec.isHls) withContext(Dispatchers.IO) { variantKeys(spec.url, spec.height) } else emptyList()
        val request = DownloadRequest.Builder(key(id), Uri.parse(spec.url))
            .setMimeType(if (spec.isHls) MimeTypes.APPLICATION_M3U8 else null)
            .setStreamKeys(keys)
            .setData(json.encodeToString(DownloadMeta.serializer(), meta).toByteArray())
            .build()
        withContext(Dispatchers.Main) {
            manager.addDownload(request)
            keepRunning()
        }
    }

    override fun pause(videoId: Int) {
        manager.setStopReason(key(videoId), STOP_PAUSED)
    }

    /** Resumes a paused download; a failed one is queued again (the retry). */
    override fun resume(videoId: Int) {
        val d = manager.downloadIndex.getDownload(key(videoId)) ?: return
        if (d.state == Download.STATE_FAILED) manager.addDownload(d.request)
        else manager.setStopReason(key(videoId), Download.STOP_REASON_NONE)
        keepRunning()
    }

    override fun remove(videoId: Int) {
        manager.removeDownload(key(videoId))
        dir(videoId).deleteRecursively()
        verified.remove(videoId)
    }

    override fun removeAll() {
        manager.removeAllDownloads()
        files.deleteRecursively()
        verified.clear()
    }

    /** Wi-Fi only asks media3 for an unmetered network; otherwise any network will do. */
    override fun setWifiOnly(on: Boolean) {
        wifiOnly = on
        manager.requirements = Requirements(if (on) Requirements.NETWORK_UNMETERED else Requirements.NETWORK)
        refresh()
    }

    override fun markVerified(videoId: Int, atMs: Long) {
        if (manager.downloadIndex.getDownload(key(videoId)) == null) return
        writeVerified(videoId, atMs)
        refresh()
    }

    /** Publishes the items, and polls their progress once a second while one is transferring. */
    private fun refresh() {
        if (publish() && ticking?.isActive != true) {
            ticking = main.launch {
                while (isActive) {
                    delay(1_000)
                    if (!publish()) break
                }
            }
        }
    }

    /** Sets [items] and [storageUsedBytes] from the index, live downloads first; true while one transfers. */
    private fun publish(): Boolean {
        val live = manager.currentDownloads.associateBy { it.request.id }
        val all = LinkedHashMap<String, Download>()
        manager.downloadIndex.getDownloads().use { c ->
            while (c.moveToNext()) all[c.download.request.id] = c.download
        }
        all.putAll(live)
        itemsFlow.value = all.values.mapNotNull { toItem(it) }
        usedFlow.value = all.values.filter { it.state == Download.STATE_COMPLETED }.sumOf { it.bytesDownloaded }
        return all.values.any { it.state == Download.STATE_DOWNLOADING }
    }

    private fun toItem(d: Download): DownloadItem? {
        val meta = runCatching {
            json.decodeFromString(DownloadMeta.serializer(), String(d.request.data, Charsets.UTF_8))
        }.getOrNull() ?: return null
        val status = when (d.state) {
            Download.STATE_COMPLETED -> DownloadStatus.Done
            Download.STATE_DOWNLOADING -> DownloadStatus.Downloading
            Download.STATE_STOPPED -> DownloadStatus.Paused
            Download.STATE_FAILED -> DownloadStatus.Failed
            Download.STATE_REMOVING -> return null
            else -> {
                val notMet = manager.notMetRequirements
                DownloadLogic.waiting(notMet == 0, (notMet and Requirements.NETWORK) == 0, wifiOnly)
            }
        }
        return DownloadItem(
            meta = meta,
            status = status,
            percent = d.percentDownloaded,
            bytes = d.bytesDownloaded,
            totalBytes = d.contentLength.takeIf { it >= 0 },
            verifiedAt = verifiedAt(meta.videoId),
        )
    }

    /** Starts the download service, which keeps the process and its notification up while it works. */
    private fun keepRunning() {
        runCatching { DownloadService.start(app, StreamsDownloadService::class.java) }
    }

    private fun key(videoId: Int) = "video:$videoId"

    private fun dir(videoId: Int) = File(files, videoId.toString())

    private fun verifiedAt(videoId: Int): Long = verified.getOrPut(videoId) {
        File(dir(videoId), "verified").takeIf { it.exists() }?.readText()?.trim()?.toLongOrNull() ?: 0L
    }

    private fun writeVerified(videoId: Int, atMs: Long) {
        dir(videoId).mkdirs()
        File(dir(videoId), "verified").writeText(atMs.toString())
        verified[videoId] = atMs
    }

    /** Saves [url] to [to] over the authenticated client; its path, or null when it can't be fetched. */
    private fun fetch(client: OkHttpClient, url: String, to: File): String? = runCatching {
        client.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) return null
            to.outputStream().use { out -> r.body.byteStream().copyTo(out) }
        }
        to.absolutePath
    }.getOrNull()

    /** The stream key of the master's variant at [height]; none (every variant) when no variant has it. */
    private fun variantKeys(url: String, height: Int?): List<StreamKey> {
        val master = AuthHttp.client(session).newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("Couldn't read the video's stream list (HTTP ${r.code}).")
            HlsPlaylistParser().parse(Uri.parse(url), r.body.byteStream())
        } as? HlsMultivariantPlaylist ?: return emptyList()
        val i = master.variants.indexOfFirst { it.format.height == height }
        return if (i < 0) emptyList() else listOf(StreamKey(HlsMultivariantPlaylist.GROUP_INDEX_VARIANT, i))
    }

    private companion object {
        /** Any non-zero stop reason holds a download; this one is the user's pause. */
        const val STOP_PAUSED = 1
    }
}
