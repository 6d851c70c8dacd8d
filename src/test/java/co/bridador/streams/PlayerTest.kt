package co.bridador.streams

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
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

/** Jobs 24, 28, 54 on the watch page, opened as alice from an alert tap: playback speed, cards and end
 *  screen, share and /view/ links. (Job 39's download chip is checked in DownloadsTest, which has the downloader's JVM.) */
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

    /** Scrolls the page to the chip showing [text] (then along its row) and taps it. */
    private fun tapChip(text: String) {
        compose.waitUntil(timeoutMillis = 15_000) {
            runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
        }
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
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

    /** Share hands the video's link to the share sheet; an alert's /view/<loc> link opens the live channel. */
    @Test fun shareLinkAndViewDeepLink() {
        val id = Stand.uploadAsBob("Share $stamp")
        watch(id) { activity ->
            tapChip("SHARE")
            compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivity() != null }
            val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("\"Share $stamp\" on Moonlit TV\n${Stand.baseUrl}/play/$id", sent.getStringExtra(Intent.EXTRA_TEXT))
            AlertTaps.tapped("/view/lofi")
            compose.waitUntil(15_000) { player.nowPlaying?.key == "live:10" }
        }
    }
}
