package co.bridador.streams.download

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.model.DownloadItem
import co.bridador.streams.data.model.DownloadMeta
import co.bridador.streams.data.model.DownloadSpec
import co.bridador.streams.data.model.Video
import co.bridador.streams.data.repo.SleeplessRepository
import java.util.concurrent.CancellationException

/**
 * Where downloading meets the repository: turning a [Video] into a [DownloadSpec] and the
 * revalidation pass over downloaded items.
 */
object DownloadSync {
    /** Build the self-describing spec for a video at the chosen height. */
    suspend fun spec(repo: SleeplessRepository, v: Video, height: Int?, nowMs: Long): DownloadSpec {
        val masterUrl = repo.absolute(v.hlsUrl)
        // The HLS master is stored when it resolves and a height was chosen; otherwise the
        // server's direct media file is used.
        val useMaster = masterUrl != null && height != null
        val mediaUrl = if (useMaster) {
            masterUrl                                  // HLS master
        } else {
            repo.videoMediaUrl(v.id)                   // direct media file; null if no server
        } ?: error("No server address")

        // A requested height is dropped when the master doesn't resolve: hlsUrl unresolved with
        // height 720 gives a direct file with height null.
        val meta = DownloadMeta(
            videoId = v.id,
            title = v.title,
            channelName = v.channelName.orEmpty(),
            channelId = v.channelId,
            length = v.length,
            ageRestricted = v.ageRestricted,
            height = if (useMaster) height else null,
            sourceUrl = mediaUrl,
            isHls = useMaster,
            requestedAt = nowMs,
        )
        return DownloadSpec(
            meta = meta,
            url = mediaUrl,
            isHls = useMaster,
            height = if (useMaster) height else null,
            thumbUrl = repo.videoThumbUrl(v.id),
            captionUrls = v.captions.mapNotNull { c ->    // tracks whose URL doesn't resolve are dropped
                repo.absolute(c.url)?.let { Triple(c.lang, c.label.ifBlank { c.lang }, it) }
            },
        )
    }

    /**
     * Revalidate every item: fetch the current video and let [DownloadLogic] decide from the
     * resulting status. A successful fetch counts as 200; a failure is mapped by [statusOf].
     * [onKeep] and [onRemove] are called per verdict. When no status can be determined the pass
     * stops. Returns the ids [onRemove] took.
     */
    public suspend fun revalidate(
        items: List<DownloadItem>,
        nowMs: Long,
        fetch: suspend (videoId: Int) -> Unit,
        statusOf: (Throwable) -> Int? = ApiErrors::status,
        onKeep: (videoId: Int) -> Unit,
        onRemove: (videoId: Int) -> Unit,
    ): List<Int> {
        val gone = mutableListOf<Int>()
        for (d in items) {
            val status = try {
                fetch(d.videoId)
                200                                    // server has it
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                statusOf(t)
            }
            when (DownloadLogic.verdict(status)) {
                DownloadLogic.Verdict.Keep -> onKeep(d.videoId)
                DownloadLogic.Verdict.Remove -> { onRemove(d.videoId); gone += d.videoId }
                DownloadLogic.Verdict.Unknown -> {}
            }
            // The item whose status is unknown still gets its Unknown verdict first; every later
            // item is then neither kept nor removed, and only earlier removals are returned.
            if (status == null) break                  // status unknown: stop the pass
        }
        return gone
    }

    /** Android [revalidate]: binds the repository and the downloader's ledger. */
    public suspend fun revalidate(repo: SleeplessRepository, d: VideoDownloader, nowMs: Long): List<Int> {
        // On an unsupported downloader nothing is fetched and no item is removed.
        if (!d.supported) return emptyList()
        return revalidate(
            d.items.value, nowMs,
            fetch = { repo.video(it) },
            onKeep = { id -> d.markVerified(id, nowMs) },
            onRemove = { id -> d.remove(id) },
        )
    }
}
