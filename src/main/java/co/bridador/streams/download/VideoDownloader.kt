package co.bridador.streams.download

import co.bridador.streams.data.model.DownloadItem
import co.bridador.streams.data.model.DownloadSpec
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow

/**
 * The offline pipeline behind the Downloads tab and the detail-screen download chip.
 * A whole-app singleton ([NoDownloads] where offline isn't supported), so what's on disk
 * is visible from any screen.
 *
 * Surfaces branch on [supported]: unsupported platforms hide the chip outright.
 */
interface VideoDownloader {
    /** False on platforms without offline support. */
    val supported: Boolean

    /** Item states for the Downloads tab and per-video chips (progress/paused/failed live here). */
    val items: StateFlow<List<DownloadItem>>

    /** Bytes held by finished downloads — the storage card reads this. */
    val storageUsedBytes: StateFlow<Long>

    /** Enqueues a new download from a ready-made [spec] (which carries its asset list). */
    @Throws(IOException::class)
    suspend fun start(spec: DownloadSpec)

    /**
     * Keyed by video ID. The no-op downloader ignores this call.
     */
    fun pause(videoId: Int)

    /**
     * Keyed by video ID. The no-op downloader ignores this call.
     */
    fun resume(videoId: Int)

    /** Deletes the file and drops all bookkeeping. */
    fun remove(videoId: Int)

    /** The storage card's "Remove all downloads". */
    fun removeAll()

    /** Wi-Fi-only setting. */
    fun setWifiOnly(on: Boolean)

    /** Records a successful verification, resetting the video's 30-day clock. */
    fun markVerified(videoId: Int, atMs: Long)

    /**
     * Reads the current snapshot once and does not observe later changes. Returns null when the
     * video is not tracked, and the first match when an ID appears twice.
     */
    fun item(videoId: Int): DownloadItem? = items.value.firstOrNull { it.videoId == videoId }
}
