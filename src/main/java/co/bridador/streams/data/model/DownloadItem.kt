/*
 * Pairs a video's download metadata with its status and progress counts, deriving its id and
 * completion.
 */
package co.bridador.streams.data.model

/**
 * Per-video download state.
 */

data class DownloadItem(
    val meta: DownloadMeta,
    val status: DownloadStatus,
    val percent: Float? = null,
    val bytes: Long = 0L,
    val totalBytes: Long? = null,
    val verifiedAt: Long = 0L,
) {
    val videoId: Int get() = meta.videoId
    /**
     * True only for the Done status.
     */
    val isDone: Boolean get() = status == DownloadStatus.Done
}
