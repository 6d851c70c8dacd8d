package co.bridador.streams.download

import co.bridador.streams.data.Qualities
import co.bridador.streams.data.model.DownloadItem
import co.bridador.streams.data.model.DownloadStatus
import co.bridador.streams.data.model.Video

/**
 * Pure decision logic behind the download pipeline — deterministic, no I/O, no platform
 * types. Quality planning, verification verdicts, and progress/status copy live here.
 */
object DownloadLogic {

    /** 30-day offline rule: past this a download must be re-verified or removed. */
    const val OFFLINE_LIMIT_MS: Long = 30L * 24 * 60 * 60 * 1000

    /** 6h soft re-validation throttle. */
    const val RECHECK_EVERY_MS: Long = 6L * 60 * 60 * 1000

    /** Default-quality preference meaning "ask on each download". */
    const val ASK: Int = 0

    /** The choices offered for the default-quality preference. */
    val QUALITY_CHOICES: List<Int> = listOf(ASK, 720, 480, 360)

    /** What quality the storage card reads: "ask" or a named rung. */
    fun qualityLabel(pref: Int): String = if (pref == ASK) "Ask each time" else Qualities.label(pref)

    /**
     * The rungs worth offering for [v]: its advertised renditions parsed to resolutions,
     * normalized through [Qualities.menu]. Empty when there's no HLS source.
     */
    fun ladder(v: Video): List<Int> {
        // Without an HLS URL there is nothing to download, so the listed qualities are ignored.
        if (v.hlsUrl.isNullOrBlank()) return emptyList()
        // Quality strings that fail to parse are dropped rather than failing the ladder.
        return Qualities.menu(v.qualities.mapNotNull { Qualities.parse(it) })
    }

    /** True when the quality sheet must be asked before downloading (asking is on AND there's a real choice). */
    fun needsAsk(pref: Int, ladder: List<Int>): Boolean = pref == ASK && ladder.size > 1

    /**
     * The rung to download given the stored [pref] and the available [ladder], or null
     * when there's nothing to pick from (empty ladder). A concrete preference takes the first
     * rung at or below it; if there is none, takes the last rung. Ask-mode takes the first rung.
     */
    fun pick(pref: Int, ladder: List<Int>): Int? {
        // The ladder is normalized again here, so a raw ladder gives the same pick as one from
        // ladder().
        val rungs = Qualities.menu(ladder)
        if (rungs.isEmpty()) return null
        if (pref == ASK) return rungs.first()
        // If menu yields 720, 480, 360: pref 500 picks 480; pref 240 matches no rung and falls
        // back to 360.
        return rungs.firstOrNull { it <= pref } ?: rungs.last()
    }

    /**
     * 30-day rule: a download is expired once its last verification is older than 30 days.
     * [verifiedAt] 0 means never verified, which doesn't count as expired.
     */
    fun expired(nowMs: Long, verifiedAt: Long): Boolean =
        verifiedAt > 0L && (nowMs - verifiedAt) > OFFLINE_LIMIT_MS

    /**
     * What a re-check answer means for the file on disk:
     *  - [Remove] — the backend says the video is gone (403/404/410).
     *  - [Keep] — 2xx, still live.
     *  - [Unknown] — no status or any other status: making no change is safe.
     *    Never delete on a transient failure.
     */
    enum class Verdict { Keep, Remove, Unknown }

    fun verdict(status: Int?): Verdict = when (status) {
        // No status, such as when the request never completed, keeps the file.
        null -> Verdict.Unknown
        in 200..299 -> Verdict.Keep
        // Only these three codes delete; for example, 401 or 500 stays Unknown.
        403, 404, 410 -> Verdict.Remove
        else -> Verdict.Unknown
    }

    // --- Gates: why a queued download isn't running yet ---

    /**
     * The holding state while a download can't run right now, from the concrete conditions:
     * whether the download [requirementsMet], the raw transport [online] fact, and the
     * Wi-Fi-only setting [wifiOnly].
     */
    fun waiting(requirementsMet: Boolean, online: Boolean, wifiOnly: Boolean): DownloadStatus = when {
        // Met requirements win over the network flags, so the item is simply Queued.
        requirementsMet -> DownloadStatus.Queued
        // Offline is checked before Wi-Fi-only, so a device with no network shows the connection
        // message, not the Wi-Fi one.
        !online -> DownloadStatus.WaitingForNetwork
        wifiOnly -> DownloadStatus.WaitingForWifi
        else -> DownloadStatus.WaitingForNetwork
    }

    // --- Storage: the raw byte signal rendered in copy ---

    /** Bytes in compact binary units: "0 MB", "244.9 MB", "1.2 GB". */
    fun formatBytes(bytes: Long): String {
        // Zero and negative sizes both read "0 MB".
        if (bytes <= 0) return "0 MB"
        val kb = 1024.0
        val mb = kb * 1024.0
        val gb = mb * 1024.0
        // One-decimal rounding; a trailing ".0" is dropped.
        fun one(v: Double): String {
            // Example: 1,572,864 bytes is 1.5 MB, which gives 15 tenths and "1.5".
            val tenths = kotlin.math.round(v * 10).toLong()
            // 20 tenths gives "2"; 15 tenths gives "1.5".
            return if (tenths % 10 == 0L) "${tenths / 10}" else "${tenths / 10}.${tenths % 10}"
        }
        return when {
            bytes >= gb -> one(bytes / gb) + " GB"
            // Sizes below 1 MB use KB, and sizes below 1 GB use MB.
            bytes >= mb -> one(bytes / mb) + " MB"
            // Tiny positive sizes render as at least "0.1 KB".
            else -> one(maxOf(bytes / kb, 0.1)) + " KB"
        }
    }

    // --- Status/progress copy ---

    /** One-line status for a tile. */
    fun statusLine(item: DownloadItem): String {
        // Items with no known height are labelled "Original".
        val size = item.meta.height?.let { Qualities.label(it) } ?: "Original"
        val bytes = formatBytes(item.bytes)
        val pct = percentText(item.percent)
        return when (item.status) {
            DownloadStatus.Queued -> "Queued"
            DownloadStatus.Downloading ->
                listOfNotNull("Downloading", pct, if (item.bytes > 0) bytes else null).joinToString(" · ")
            DownloadStatus.Paused -> listOfNotNull("Paused", pct).joinToString(" · ")
            DownloadStatus.Done -> "$size · $bytes"
            DownloadStatus.Failed -> "Download failed · tap retry"
            DownloadStatus.WaitingForWifi -> "Waiting for Wi-Fi"
            DownloadStatus.WaitingForNetwork -> "Waiting for a connection"
        }
    }

    /**
     * A negative percent means unknown and yields null. toInt truncates, so 99.9 shows "99%",
     * never "100%" early.
     */
    private fun percentText(percent: Float?): String? =
        percent?.takeIf { it >= 0f }?.let { "${it.toInt()}%" }

    /**
     * Progress across the flow: 0..1 for the bar, -1 for “active but indeterminate”,
     * null when there is no bar to show.
     */
    fun progress(item: DownloadItem): Float? = when {
        // Finished items never show a bar, even if a percent is stored.
        item.status == DownloadStatus.Done -> null
        // Example: 45 gives 0.45. Values past 100 clamp to 1.
        item.percent.let { it != null && it >= 0f } -> (item.percent!! / 100f).coerceIn(0f, 1f)
        // A download or queued item with an unknown percent gets the indeterminate bar. Paused or
        // failed items without a percent get no bar.
        item.status == DownloadStatus.Downloading || item.status == DownloadStatus.Queued -> -1f
        else -> null
    }

    /** Downloads-tab ordering: unfinished first, finished last; newest request first within. */
    fun ordered(items: List<DownloadItem>): List<DownloadItem> =
        items.sortedWith(compareBy<DownloadItem> { it.isDone }.thenByDescending { it.meta.requestedAt })

    /** The detail-screen download chip's label: "Download" (none) / live % / "Downloaded". */
    fun chipLabel(item: DownloadItem?): String = when {
        item == null -> "Download"
        item.status == DownloadStatus.Done -> "Downloaded"
        // An unknown or negative percent falls back to the word.
        item.status == DownloadStatus.Downloading -> percentText(item.percent) ?: "Downloading"
        item.status == DownloadStatus.Paused -> "Paused"
        // Queued and both waiting states share this label.
        item.status == DownloadStatus.Failed -> "Retry download"
        else -> "Queued"
    }
}
