package co.bridador.streams.data.repo

import co.bridador.streams.data.ApiErrors
import co.bridador.streams.data.api.AnalyticsApi
import co.bridador.streams.data.model.ChannelAnalytics
import co.bridador.streams.data.model.VideoAnalytics

/**
 * The optional viewer-analytics layer: a definitive "route is not served" flips [supported] off
 * so callers render nothing. Other failures pass through.
 */
class AnalyticsRepo(private val api: AnalyticsApi) {
    /** Per-repo latch: null until known, false once the server turns out not to serve analytics. */
    @Volatile
    private var supported: Boolean? = null

    suspend fun available(channelId: Int): Boolean =
        supported
            ?: run {
                val ok =
                    try {
                        api.channel(channelId, 7)
                        true
                    } catch (t: Throwable) {
                        // Only a missing route counts as unsupported; any other failure still
                        // answers true, and that answer is cached below.
                        !ApiErrors.isRouteMissing(t)
                    }
                // Cached for this repo's lifetime, though a later missing route from channel,
                // video or countView still flips it to false.
                supported = ok
                ok
            }

    suspend fun channel(
        channelId: Int,
        days: Int,
    ): ChannelAnalytics? = orMissing { api.channel(channelId, AnalyticsLogic.clampDays(days)) }

    suspend fun video(
        videoId: Int,
        days: Int,
    ): VideoAnalytics? = orMissing { api.video(videoId, AnalyticsLogic.clampDays(days)) }

    /**
     * Best-effort: failures are swallowed, and a missing route turns analytics off.
     */
    suspend fun countView(
        videoId: Int,
        src: String?,
    ) {
        // Once the route is known to be missing, views are no longer sent.
        if (supported == false) return
        try {
            api.countView(videoId, AnalyticsLogic.cleanSource(src))
        } catch (t: Throwable) {
            if (ApiErrors.isRouteMissing(t)) supported = false
        }
    }

    private suspend fun <T> orMissing(call: suspend () -> T): T? =
        try {
            call()
        } catch (t: Throwable) {
            // Other errors reach the caller; only a missing route becomes null and turns analytics
            // off.
            if (!ApiErrors.isRouteMissing(t)) throw t
            supported = false
            null
        }
}
