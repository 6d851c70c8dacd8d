package co.bridador.streams.download

import co.bridador.streams.data.model.DownloadItem
import co.bridador.streams.data.model.DownloadSpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The downloader for platforms without offline support. Nothing ever enqueues;
 * every call is a no-op (`supported` stays false), and the signal flows are permanently empty.
 */
object NoDownloads : VideoDownloader {
    override val supported: Boolean = false

    /**
     * Always emits only the empty list, so the Downloads tab stays empty.
     */
    override val items: StateFlow<List<DownloadItem>> = MutableStateFlow(emptyList())

    /**
     * Stays 0, which the storage card renders as "0 MB".
     */
    override val storageUsedBytes: StateFlow<Long> = MutableStateFlow(0L)

    /**
     * Returns without throwing, so callers see no IOException.
     */
    override suspend fun start(spec: DownloadSpec) {}

    override fun pause(videoId: Int) {}

    override fun resume(videoId: Int) {}

    override fun remove(videoId: Int) {}

    override fun removeAll() {}

    override fun setWifiOnly(on: Boolean) {}

    override fun markVerified(videoId: Int, atMs: Long) {}
}
