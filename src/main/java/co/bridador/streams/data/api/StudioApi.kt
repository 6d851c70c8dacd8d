/*
 * Wraps a Ktor HttpClient to call a mobile studio API under "api/mobile/v1": it reads the studio
 * home, channel video lists, single videos, end screens and scheduled streams, and it changes
 * videos and scheduled events. Every request URL comes from the private url helper, which calls
 * the suspend baseUrl provider again on each request, so a changed base applies to the next call.
 * Responses are decoded with body() into the model types. Write calls send JSON bodies, except the
 * thumbnail upload, which sends multipart form data. The class holds no state beyond the client
 * and the provider.
 */
package co.bridador.streams.data.api

import co.bridador.streams.data.model.EndScreenEditor
import co.bridador.streams.data.model.EndScreenElementInput
import co.bridador.streams.data.model.EndScreenSaveRequest
import co.bridador.streams.data.model.FrameRequest
import co.bridador.streams.data.model.QueuedResult
import co.bridador.streams.data.model.ScheduleEditRequest
import co.bridador.streams.data.model.ScheduleStreamRequest
import co.bridador.streams.data.model.SimpleResult
import co.bridador.streams.data.model.StartAtRequest
import co.bridador.streams.data.model.StudioHome
import co.bridador.streams.data.model.StudioScheduled
import co.bridador.streams.data.model.StudioVideo
import co.bridador.streams.data.model.StudioVideoPatch
import co.bridador.streams.data.model.StudioVideosPage
import co.bridador.streams.data.model.UpcomingEvent
import co.bridador.streams.data.repo.StudioLogic

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.escapeIfNeeded

/**
 * For example, a base of "host/" and the path "my/studio" give "host/api/mobile/v1/my/studio",
 * because url trims trailing slashes before it adds one.
 */
class StudioApi(private val http: HttpClient, private val baseUrl: suspend () -> String) {

    // --- endpoints ---

    suspend fun home(): StudioHome =
        http.get(url("my/studio")).body()

    /**
     * The filter is sent as a query parameter, and the result is a page object rather than a plain
     * list.
     */
    suspend fun videos(channelId: Int, filter: String?): StudioVideosPage =
        http.get(url("my/channels/$channelId/videos")) {
            parameter("filter", filter)   // null leaves the param out (Ktor skips null values)
        }.body()

    suspend fun video(id: Int): StudioVideo =
        http.get(url("my/videos/$id")).body()

    /**
     * The patch is serialized as the JSON body, and the server's updated video is decoded from the
     * response.
     */
    suspend fun update(id: Int, patch: StudioVideoPatch?): StudioVideo =
        http.patch(url("my/videos/$id")) {
            contentType(ContentType.Application.Json)
            setBody(patch)
        }.body()

    /**
     * The result type is QueuedResult, so the response reports a queued deletion rather than the
     * deleted video.
     */
    suspend fun delete(id: Int): QueuedResult =
        http.delete(url("my/videos/$id")).body()

    /**
     * Sends a single multipart part named "image" that carries the raw bytes, with the given MIME
     * type as its Content-Type.
     */
    suspend fun uploadThumbnail(id: Int, name: String, mime: String, bytes: ByteArray): StudioVideo {
        return http.submitFormWithBinaryData(
            url = url("my/videos/$id/thumbnail"),
            formData = formData {
                val headers = Headers.build {
                    append(HttpHeaders.ContentType, mime)
                    // escapeIfNeeded quotes the file name when it holds characters that the header
                    // syntax cannot carry bare.
                    append(HttpHeaders.ContentDisposition, "filename=${name.escapeIfNeeded()}")
                }
                append("image", bytes, headers)
            },
        ).body()
    }

    // Relative path (no leading slash) of the frame grab at the given second.
    fun framePath(id: Int, seconds: Double): String =
        "api/mobile/v1/my/videos/$id/frame?t=${StudioLogic.secondsParam(seconds)}"

    /**
     * The frame at the given second becomes the thumbnail on the server side. The response is a
     * QueuedResult, while framePath only builds a path to fetch the frame image.
     */
    suspend fun setFrameThumbnail(id: Int, seconds: Double): QueuedResult =
        http.post(url("my/videos/$id/thumbnail/frame")) {
            contentType(ContentType.Application.Json)
            setBody(FrameRequest(seconds))
        }.body()

    /**
     * The start time is passed through unchanged as an ISO string inside StartAtRequest. No
     * parsing or validation happens here.
     */
    suspend fun setPremiere(id: Int, startAtIso: String): StudioVideo =
        http.put(url("my/videos/$id/premiere")) {
            contentType(ContentType.Application.Json)
            setBody(StartAtRequest(startAtIso))
        }.body()

    suspend fun clearPremiere(id: Int): StudioVideo =
        http.delete(url("my/videos/$id/premiere")).body()

    suspend fun endScreen(id: Int): EndScreenEditor =
        http.get(url("my/videos/$id/endscreen")).body()

    /**
     * The whole element list is sent in one PUT, and the returned editor state is decoded from the
     * response.
     */
    suspend fun saveEndScreen(id: Int, elements: List<EndScreenElementInput>): EndScreenEditor =
        http.put(url("my/videos/$id/endscreen")) {
            contentType(ContentType.Application.Json)
            setBody(EndScreenSaveRequest(elements))
        }.body()

    suspend fun scheduled(channelId: Int): StudioScheduled =
        http.get(url("my/channels/$channelId/scheduled")).body()

    /**
     * Schedules a stream on the channel with a POST to the same path that scheduled reads with a
     * GET.
     */
    suspend fun scheduleStream(channelId: Int, body: ScheduleStreamRequest?): UpcomingEvent =
        http.post(url("my/channels/$channelId/scheduled")) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    suspend fun editScheduled(eventId: Int, body: ScheduleEditRequest?): UpcomingEvent =
        http.patch(url("my/scheduled/$eventId")) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }.body()

    /**
     * Addresses the event by its own id, not by the channel id.
     */
    suspend fun cancelScheduled(eventId: Int): SimpleResult =
        http.delete(url("my/scheduled/$eventId")).body()

    // --- URL helpers ---
    // Joins the instance base (trailing slashes dropped) with the mobile API path.

    private suspend fun url(path: String): String = "${baseUrl().trimEnd('/')}/api/mobile/v1/$path"
}
