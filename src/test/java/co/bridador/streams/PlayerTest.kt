package co.bridador.streams

import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.test.core.app.ActivityScenario
import co.bridador.streams.data.model.EndScreenRow
import co.bridador.streams.notify.AlertTaps
import co.bridador.streams.playback.AndroidPlayerEngine
import co.bridador.streams.ui.player.EndScreenSlot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** The player on the watch page, opened as alice from an alert tap: playback speed, cards and end
 *  screen, share and /view/ links. (The download chip is checked in DownloadsTest, which has the downloader's JVM.) */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo get() = SleeplessApp.repo
    private val player get() = AndroidGraph.player
    private val stamp = System.nanoTime().toString().takeLast(7)

    /** Launches the app as alice on watch/video/[id]; the player is closed afterwards. */
    private fun watch(id: Int, body: (MainActivity) -> Unit) {
        Stand.signIn("alice@stream.test", "alice-pass-1")
        Stand.bindPlaybackService()
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            try {
                Stand.waitForText(compose, "Late-night lo-fi radio")
                AlertTaps.tapped("/play/$id")
                compose.waitUntil(15_000) { player.nowPlaying?.key == "video:$id" }
                var activity: MainActivity? = null
                sc.onActivity { activity = it }
                body(activity!!)
            } finally {
                compose.runOnUiThread { player.close() }
            }
        }
    }

    /** The seeded cards of "Workshop tour" and its saved end screen reach the player; a channel card opens the channel. */
    @Test fun cardsAndEndScreenReachPlayer() {
        val id = Stand.uploadAsBob("Workshop tour", Stand.video(26, "64x48"))
        runBlocking { repo.studio.saveEndScreen(id, listOf(EndScreenRow(kind = "subscribe"), EndScreenRow(kind = "best"))) }
        watch(id) {
            compose.waitUntil(15_000) { player.cardsKey == "video:$id" && EndScreenSlot.key == "video:$id" }
            assertEquals(listOf("Carol's Lo-Fi Lounge", "Plans for the bench"), player.cards.map { it.title })
            assertEquals(listOf("subscribe", "best"), EndScreenSlot.items.map { it.kind })
            compose.runOnUiThread { player.onCard!!(player.cards.first { it.kind == "channel" }) }
            Stand.waitForText(compose, "Slow beats all night long.")
        }
    }

    /** The speed picked in the player settings reaches the playing item's player. */
    @Test fun speedReachesPlayer() {
        val id = Stand.uploadAsBob("Controls $stamp", Stand.video(40, "160x90"))
        watch(id) {
            val c = (player.engine as AndroidPlayerEngine).controller!!
            compose.waitUntil(15_000) { c.playWhenReady }
            compose.runOnUiThread { player.engine.selectSpeed(1.5f) }
            compose.waitUntil(15_000) { c.playbackParameters.speed == 1.5f }
        }
    }

    /** An upload's HLS renditions are the player's qualities; the one picked reaches the playing item's player. */
    @Test fun qualityReachesPlayer() {
        // Robolectric lists no decoders: an H.264 one (its fake codec) makes the renditions playable tracks.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 1920, 1080))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
                })).build()).build())
        MediaCodecUtil.clearDecoderInfoCache() // earlier tests in this JVM found no decoder
        val id = Stand.uploadAsBob("Quality $stamp", Stand.video(20, "320x180"))
        Stand.await { runBlocking { repo.video(id) }.qualities.size > 1 }
        watch(id) {
            // The settings sheet lists Quality once the item has two heights; its row hands the pick to the engine.
            Stand.awaitPlayer("video:$id") { player.engine.videoHeights == listOf(180, 90) }
            compose.runOnUiThread { player.engine.setQuality(90) }
            val c = (player.engine as AndroidPlayerEngine).controller!!
            compose.waitUntil(15_000) {
                c.trackSelectionParameters.overrides.values.any { o -> o.trackIndices.any { o.mediaTrackGroup.getFormat(it).height == 90 } }
            }
        }
    }

    /** Share hands the video's link to the share sheet; an alert's /view/<loc> link opens the live channel. */
    @Test fun shareLinkAndViewDeepLink() {
        val id = Stand.uploadAsBob("Share $stamp")
        watch(id) { activity ->
            Stand.actOn(compose, hasText("SHARE") and hasClickAction()) // the header above still fills in
            compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER } // not the permission request
            val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("\"Share $stamp\" on Moonlit TV\n${Stand.baseUrl}/play/$id", sent.getStringExtra(Intent.EXTRA_TEXT))
            AlertTaps.tapped("/view/lofi")
            compose.waitUntil(15_000) { player.nowPlaying?.key == "live:10" }
        }
    }
}
