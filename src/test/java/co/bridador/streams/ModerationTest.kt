/*
 * Robolectric UI tests of reporting and blocking, run against a live backend through the app-wide
 * repo. Each test seeds videos as bob, signs in as carol and launches MainActivity. It then drives
 * the screens by their visible text and content descriptions and checks the outcome in the repo's
 * blockSet and feed. The block tests first unblock bob (user 2), so a block left by an earlier run
 * can't skew them; the watch-page test also unblocks him in finally.
 */
package co.bridador.streams

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import co.bridador.streams.notify.AlertTaps
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Moderation: report, block (content hidden everywhere) and the blocked-users screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ModerationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo get() = SleeplessApp.repo
    /**
     * The last seven digits of nanoTime make each title unique, so lookups never match videos left
     * on the backend by earlier runs.
     */
    private val stamp = System.nanoTime().toString().takeLast(7)

    private fun see(text: String, gone: Boolean = false) = Stand.waitExact(compose, text, gone)
    /**
     * The node is scrolled into view if it sits in a scrollable container; runCatching lets the
     * click go ahead when it doesn't.
     */
    private fun tap(text: String) { see(text); compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick() }
    /**
     * The body starts only once the YOU tab shows, so it runs against a drawn home screen.
     */
    private fun app(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { see("YOU"); body() }

    /** A video reported from its card menu is thanked; the same report again says it was already reported. */
    @Test fun reportThenAlreadyReported() {
        val title = "Report me $stamp"
        Stand.uploadAsBob(title)
        Stand.signIn("carol@stream.test", "carol-pass-3")
        app {
            AlertTaps.tapped("/channel/11")
            // The same report is sent twice, so the answers must stay in this order: the first
            // send is thanked and the second is refused as already reported.
            for (answer in listOf("Thanks. Staff review every report within 24 hours.", "You already reported this. Staff will look at it.")) {
                Stand.openCardMenu(compose, title, "Report")
                tap("Report")
                tap("Spam or scam")
                tap("Send report")
                see(answer)
                tap("Done")
            }
        }
    }

    /** Blocking a channel's owner hides them (page, feed, block set); Settings → Blocked users lists and unblocks them. */
    @Test fun blockHidesThenUnblockFromBlockedUsers() {
        val vid = Stand.uploadAsBob("Hidden $stamp")
        Stand.signIn("carol@stream.test", "carol-pass-3")
        // Starting from an unblocked bob keeps "Block bob" on the menu and lets the feed check
        // below mean something.
        runBlocking { repo.unblock(2, "bob") }
        app {
            AlertTaps.tapped("/channel/11")
            see("Workshop projects, start to finish.")
            compose.onNodeWithContentDescription("Report or block").performClick()
            tap("Block bob")
            tap("Block")
            see("You blocked bob")
            // The block set is read straight after the confirmation shows, with no wait.
            assertTrue(repo.blockSet.value.hides(2, "bob"))
            assertFalse(runBlocking { repo.feed() }.recent.any { it.id == vid })
            tap("YOU")
            compose.onNodeWithContentDescription("Settings").performClick()
            see("Blocked users")
            // The Settings list can place this row below the visible area, so it is scrolled to
            // before the click.
            compose.onNodeWithText("Blocked users").performScrollTo().performClick()
            see("bob")
            tap("Unblock")
            see("bob", gone = true)
            // The wait lets blockSet drop bob before the scenario closes, so the feed check below
            // sees his video again.
            compose.waitUntil(15_000) { !repo.blockSet.value.hides(2, "bob") }
        }
        assertTrue(runBlocking { repo.feed() }.recent.any { it.id == vid })
    }

    /** Blocking a video's owner from its watch page drops their videos from the related list at once. */
    @Test fun blockFromWatchPageHidesRelated() {
        val other = "Related $stamp"
        // Pixel Night (13) holds few videos, so the watched one's related list starts with the other.
        Stand.signIn("bob@stream.test", "bob-pass-2")
        val vid = runBlocking {
            repo.acceptTerms("2025-06")
            repo.upload(13, other, "", Stand.smallVideo())
            repo.upload(13, "Watched $stamp", "", Stand.smallVideo()).id
        }
        Stand.signIn("carol@stream.test", "carol-pass-3")
        runBlocking { repo.unblock(2, "bob") }
        Stand.bindPlaybackService()
        val page = hasScrollToNodeAction()
        // This returns a Boolean instead of throwing, so it serves as a wait condition both for
        // the row appearing and, negated, for its going.
        fun scrollTo(text: String) = runCatching { compose.onAllNodes(page).onFirst().performScrollToNode(hasText(text)) }.isSuccess
        try {
            app {
                AlertTaps.tapped("/play/$vid")
                // The related list loads after the page does; the wait ends once the other upload
                // can be scrolled to.
                compose.waitUntil(15_000) { scrollTo(other) }
                // The Report or block button sits further down the page and has to be brought into
                // view before it can be clicked.
                compose.onAllNodes(page).onFirst().performScrollToNode(hasContentDescription("Report or block"))
                compose.onNodeWithContentDescription("Report or block").performClick()
                tap("Block bob")
                tap("Block")
                see("bob is blocked.")
                // The message is set as block() returns; the related list hears of the block through blockSet's flow.
                compose.waitUntil(15_000) { !scrollTo(other) }
            }
        } finally {
            // Closing the player and unblocking bob run even when the test fails, so later tests
            // in this JVM don't start with either one left over.
            compose.runOnUiThread { AndroidGraph.player.close() }
            runBlocking { repo.unblock(2, "bob") }
        }
    }
}
