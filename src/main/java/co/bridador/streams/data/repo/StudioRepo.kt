package co.bridador.streams.data.repo

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.api.StudioApi
import co.bridador.streams.data.model.EndScreenEditor
import co.bridador.streams.data.model.EndScreenElementInput
import co.bridador.streams.data.model.EndScreenRow
import co.bridador.streams.data.model.QueuedResult
import co.bridador.streams.data.model.ScheduleEditRequest
import co.bridador.streams.data.model.ScheduleStreamRequest
import co.bridador.streams.data.model.SimpleResult
import co.bridador.streams.data.model.StudioHome
import co.bridador.streams.data.model.StudioScheduled
import co.bridador.streams.data.model.StudioVideo
import co.bridador.streams.data.model.StudioVideoPatch
import co.bridador.streams.data.model.UpcomingEvent

/**
 * Thin I/O over the studio API. [frameUrl]/[thumbUrl] resolve against the backend origin and
 * [thumbUrl] cache-busts thumbs by [StudioVideo.thumbnailVersion].
 */
class StudioRepo(
    private val api: StudioApi,
    private val repo: SleeplessRepository,
) {
    /**
     * Null when the studio route is missing on the backend. Any other failure rethrows so the
     * caller can surface a real error.
     */
    suspend fun home(): StudioHome? = runCatching { api.home() }.getOrElse { t ->
        if (ApiErrors.isRouteMissing(t)) null else throw t
    }

    /** True only when the studio home loads and lists at least one channel; false on any failure. */
    suspend fun available(): Boolean = runCatching { !home()?.channels.isNullOrEmpty() }.getOrDefault(false)

    suspend fun videos(channelId: Int, filter: String?): List<StudioVideo> = api.videos(channelId, filter).videos
    suspend fun video(id: Int): StudioVideo = api.video(id)
    suspend fun update(id: Int, patch: StudioVideoPatch): StudioVideo = api.update(id, patch)
    suspend fun delete(id: Int): QueuedResult = api.delete(id)
    suspend fun uploadThumbnail(id: Int, name: String, mime: String, bytes: ByteArray): StudioVideo =
        api.uploadThumbnail(id, name, mime, bytes)

    /** Absolute URL of the extracted frame at [seconds]. */
    suspend fun frameUrl(id: Int, seconds: Double): String? = repo.absolute(api.framePath(id, seconds))

    suspend fun setFrameThumbnail(id: Int, seconds: Double): QueuedResult = api.setFrameThumbnail(id, seconds)
    suspend fun setPremiere(id: Int, startAtIso: String): StudioVideo = api.setPremiere(id, startAtIso)
    suspend fun clearPremiere(id: Int): StudioVideo = api.clearPremiere(id)
    suspend fun endScreen(id: Int): EndScreenEditor = api.endScreen(id)

    /**
     * Rows whose kind does not need a target, per StudioLogic.needsTarget, are sent with a null
     * targetId, so a target left over from an earlier kind is dropped. Kind and offset pass
     * through unchanged.
     */
    suspend fun saveEndScreen(id: Int, rows: List<EndScreenRow>): EndScreenEditor = api.saveEndScreen(
        id,
        rows.map { EndScreenElementInput(kind = it.kind, targetId = if (StudioLogic.needsTarget(it.kind)) it.targetId else null, offset = it.offset) },
    )

    suspend fun scheduled(channelId: Int): StudioScheduled = api.scheduled(channelId)
    /**
     * The title is trimmed. A description that is blank after trimming is sent as null; the start
     * time is required.
     */
    suspend fun scheduleStream(channelId: Int, title: String, startAtIso: String, description: String?): UpcomingEvent =
        api.scheduleStream(channelId, ScheduleStreamRequest(title.trim(), startAtIso, description?.trim()?.ifEmpty { null }))

    /**
     * Unlike scheduleStream, a description that is blank after trimming is sent as an empty
     * string, not null. Null arguments stay null.
     */
    suspend fun editScheduled(eventId: Int, title: String?, startAtIso: String?, description: String?): UpcomingEvent =
        api.editScheduled(eventId, ScheduleEditRequest(title?.trim(), startAtIso, description?.trim()))

    suspend fun cancelScheduled(eventId: Int): SimpleResult = api.cancelScheduled(eventId)

    /** Absolute thumbnail URL, cache-busted by the thumbnail version when one is set. */
    suspend fun thumbUrl(v: StudioVideo): String? {
        // No URL is built when the thumbnail path does not resolve.
        val abs = repo.absolute(v.thumbnail) ?: return null
        // A version of 3 turns ".../t.jpg" into ".../t.jpg?v=3", so each new version gets a new
        // URL and a cached copy is not reused.
        return v.thumbnailVersion?.let { "$abs?v=$it" } ?: abs
    }
}
