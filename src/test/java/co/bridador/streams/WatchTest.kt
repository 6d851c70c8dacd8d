package co.bridador.streams

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import co.bridador.streams.notify.AlertTaps
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The watch page over a video bob uploads for the run, opened as alice from an alert tap. */
@RunWith(RobolectricTestRunner::class)
class WatchTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo get() = SleeplessApp.repo
    private val player get() = AndroidGraph.player

    private fun alice() = Stand.signIn("alice@stream.test", "alice-pass-1")

    /** Launches the app as alice and opens watch/video/[id] through an alert tap (from Home). */
    private fun watch(id: Int, title: String, body: () -> Unit) {
        alice()
        Stand.bindPlaybackService()
        ActivityScenario.launch(MainActivity::class.java).use {
            try {
                Stand.waitForText(compose, "Late-night lo-fi radio")
                AlertTaps.tapped("/play/$id")
                Stand.waitForText(compose, title)
                body()
            } finally {
                compose.runOnUiThread { player.close() } // the player is the process's: no mini player left for the next test
            }
        }
    }

    private fun scrollTo(text: String) = compose.waitUntil(timeoutMillis = 15_000) {
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** Opening a video shows its title, hands it to the player, and counts a view with Home as its source. */
    @Test fun opensPlaysAndCountsView() {
        val title = "tC watch ${System.nanoTime()}"
        val id = Stand.uploadAsBob(title)
        watch(id, title) {
            compose.waitUntil(timeoutMillis = 15_000) { player.nowPlaying?.key == "video:$id" }
        }
        Stand.signIn("bob@stream.test", "bob-pass-2")
        val a = runBlocking { repo.analytics.video(id, 28)!! }
        assertTrue(a.sources.toString(), a.sources.any { it.source == "home" })
    }

    /** Like and Subscribe on the page change the server's state. */
    @Test fun likeAndSubscribe() {
        val title = "tC like ${System.nanoTime()}"
        val id = Stand.uploadAsBob(title)
        alice()
        runBlocking { repo.setSubscribed(11, false) }
        watch(id, title) {
            Stand.settle(compose) // the page syncs the like state before a tap reaches the server
            scrollTo("Subscribe")
            compose.onNodeWithText("Subscribe").performClick()
            compose.onNodeWithText("LIKE").performScrollTo().performClick()
            compose.waitUntil(timeoutMillis = 15_000) {
                runBlocking { repo.cards.state("video", id)?.let { it.liked && it.subscribed } == true }
            }
        }
    }

    /** A comment posts behind the terms gate (accepted) and shows on the page. */
    @Test fun commentPosts() {
        val title = "tC comment ${System.nanoTime()}"
        val id = Stand.uploadAsBob(title)
        alice()
        runBlocking { repo.acceptTerms("2025-06") }
        val text = "nice one ${System.nanoTime()}"
        watch(id, title) {
            Stand.actOn(compose, hasSetTextAction()) { performTextInput(text) } // the header above still fills in
            Stand.actOn(compose, hasContentDescription("Post comment"))
            scrollTo(text)
        }
        assertTrue(runBlocking { repo.comments(id).any { it.comment == text } })
    }

    /** Progress reported for a video is offered back as a resume point when it opens again. */
    @Test fun progressThenResume() {
        val title = "tC resume ${System.nanoTime()}"
        val id = Stand.uploadAsBob(title, Stand.video(40, "160x90"))
        alice()
        runBlocking { repo.reportProgress(id, 12_000, 40_000) }
        watch(id, title) {
            Stand.waitForText(compose, "Resumed from")
            assertEquals(12_000L, player.nowPlaying?.startMs)
        }
    }

    /** The channel's playlists tab opens a playlist page that lists its videos. */
    @Test fun playlistPageListsItems() {
        val item = "Sharpening a chisel"
        alice()
        if (runBlocking { repo.playlist(20).videos.none { it.title == item } }) { Stand.uploadAsBob(item); alice() }
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.waitForText(compose, "Late-night lo-fi radio")
            AlertTaps.tapped("/channel/11")
            // The rails above the tabs (Upcoming, the Shorts shelf) load on their own, the shelf only once scrolled into
            // view, and push the tabs and rows down, even out of the list's composed items.
            Stand.actOn(compose, hasText("PLAYLISTS"))
            Stand.actOn(compose, hasText("Workshop basics"))
            Stand.waitForText(compose, "Play all")
            scrollTo(item)
        }
    }
}
