package co.bridador.streams.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import co.bridador.streams.data.ProgressPolicy
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.playback.PlayerHost
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * While a Sleepless *video* plays, periodically reports its position through
 * [SleeplessRepository.reportProgress].
 *
 * Recognised automatically: Sleepless videos arrive as `video:<id>`. Duration is
 * best-effort; the last positive duration seen is the one reported.
 *
 * Cadence is every ~15s of playback, plus an immediate report on pause or seek.
 */
@Composable
fun ProgressReporter(host: PlayerHost, repo: SleeplessRepository) {
    val np = host.nowPlaying
    // Only Sleepless videos report progress; live and otherwise-keyed sources never
    // produce a Sleepless video id.
    val videoId = np
        ?.takeIf { !it.isLive && it.key.startsWith("video:") }
        ?.key
        ?.removePrefix("video:")
        ?.toIntOrNull()

    // Re-keying on videoId restarts the loop when the playing video changes, and
    // cancels it when the UI leaves composition.
    LaunchedEffect(videoId) {
        if (videoId != null) {
            var lastPos = -1L
            var lastDur = 0L
            var lastSent = -1L
            var sinceSend = 0L // ms since the last report; reset when it fires
            var wasPlaying = host.engine.isPlaying

            // Reports the position unless it is not worth sending or was already sent.
            suspend fun send(pos: Long, dur: Long) {
                // The lastSent check keeps a pause report and the final flush at the same position
                // from being sent twice.
                if (ProgressPolicy.worthSending(pos) && pos != lastSent) {
                    lastSent = pos
                    repo.reportProgress(videoId, pos, dur)
                }
            }

            try {
                while (true) {
                    delay(1000)
                    // While another item is playing, the tick is skipped entirely, so neither the
                    // timer nor the last position advances.
                    if (host.nowPlaying?.key != "video:$videoId") {
                        continue
                    }
                    val pos = host.engine.positionMs()
                    val dur = host.engine.durationMs()
                    val playing = host.engine.isPlaying
                    // Ticks are 1s apart, so a gap over 4s counts as a seek; 10_000 then 16_000
                    // reports.
                    val jumped = lastPos >= 0 && kotlin.math.abs(pos - lastPos) > 4_000L
                    lastPos = pos
                    if (dur > 0L) lastDur = dur

                    sinceSend += 1000L
                    val due = playing && sinceSend >= ProgressPolicy.INTERVAL_MS
                    val paused = wasPlaying && !playing
                    if (due || paused || jumped) {
                        // Resetting here also pushes the next periodic report back a full 15s.
                        sinceSend = 0L
                        send(pos, lastDur)
                    }
                    wasPlaying = playing
                }
            } finally {
                // Runs on cancellation (leave composition / swap to a new video):
                // flush the last known position.
                val pos = lastPos
                val dur = lastDur
                // A position of -1 means no tick ever sampled this video, so there is nothing to
                // flush.
                if (pos > 0) {
                    // The coroutine is already cancelled here, so without NonCancellable the
                    // suspending report would throw at once instead of running.
                    withContext(NonCancellable) {
                        send(pos, dur)
                    }
                }
            }
        }
    }
}
