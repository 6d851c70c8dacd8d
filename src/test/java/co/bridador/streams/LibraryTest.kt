package co.bridador.streams

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import co.bridador.streams.notify.AlertTaps
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The library: the You tab, watch lists, history, my channel, the channel page, posts and the card menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class LibraryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo get() = SleeplessApp.repo
    private val stamp = System.nanoTime().toString().takeLast(7)

    private fun alice() = Stand.signIn("alice@stream.test", "alice-pass-1")
    private fun see(text: String, gone: Boolean = false) = Stand.waitExact(compose, text, gone)
    private fun tap(text: String) { see(text); compose.onNodeWithText(text).performClick() }
    private fun app(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { see("YOU"); body() }

    /** The You tab shows the account and the watch lists; a list's page removes its video from the row menu,
     *  then the list is deleted from the page's menu. */
    @Test fun youTabListsAndWatchListPage() {
        val vid = Stand.uploadAsBob("Saved $stamp")
        alice()
        val list = runBlocking { repo.createWatchList("Page $stamp")!!.also { repo.addToWatchList(it.id, vid) } }
        app {
            tap("YOU")
            see("alice@stream.test")
            tap("Page $stamp")
            see("Saved $stamp")
            compose.onNodeWithContentDescription("More actions").performClick()
            see("Remove")
            compose.onNode(hasText("Remove") and hasClickAction()).performClick()
            see("Nothing saved here yet") // the row goes at once; the server's removal follows
            compose.waitUntil(15_000) { runBlocking { repo.watchList(list.id).videos.isEmpty() } }
            compose.onNodeWithContentDescription("List options").performClick()
            tap("Delete list")
            tap("Delete")
            see("PAGE $stamp", gone = true)
        }
        assertTrue(runBlocking { repo.watchLists() }.none { it.id == list.id })
    }

    /** History lists reported progress; paused, nothing new is kept; one row is removed, then all are cleared. */
    @Test fun historyPausesRemovesAndClears() {
        val a = Stand.uploadAsBob("Seen $stamp")
        val b = Stand.uploadAsBob("Kept $stamp")
        val c = Stand.uploadAsBob("Paused $stamp")
        Stand.signIn("carol@stream.test", "carol-pass-3")
        runBlocking { repo.setHistoryPaused(false); repo.reportProgress(a, 500, 1000); repo.reportProgress(b, 500, 1000) }
        fun history() = runBlocking { repo.history(0, 100) }
        app {
            tap("YOU")
            tap("Everything you've watched, and where you left off")
            see("Seen $stamp")
            compose.onNode(isToggleable()).performClick()
            compose.waitUntil(15_000) { history().paused }
            runBlocking { repo.reportProgress(c, 500, 1000) }
            assertTrue(history().items.none { it.video.id == c })
            compose.onNode(isToggleable()).performClick()
            compose.waitUntil(15_000) { !history().paused }
            compose.onNode(hasContentDescription("More options") and hasAnyAncestor(hasContentDescription("Watch Seen $stamp")),
                useUnmergedTree = true).performClick()
            tap("Remove from history")
            compose.mainClock.advanceTimeBy(6_000)
            compose.waitUntil(15_000) { history().items.none { it.video.id == a } }
            compose.onNodeWithContentDescription("Clear history").performClick()
            tap("Clear")
            see("History cleared")
        }
        assertTrue(history().items.isEmpty())
    }

    /** Manage on one of my channels saves the description through repo.updateChannel; the channel page shows it. */
    @Test fun manageMyChannelSavesDescription() {
        Stand.signIn("bob@stream.test", "bob-pass-2")
        val text = "Pixels by night $stamp"
        app {
            tap("YOU")
            tap("Pixel Night")
            compose.onNode(hasSetTextAction() and hasText("Description")).performTextReplacement(text)
            tap("Save changes")
            see("Saved.")
            assertEquals(text, runBlocking { repo.channel(13).description })
            AlertTaps.tapped("/channel/13")
            see(text)
        }
    }

    /** The channel page shows the channel's details and links; Subscribe toggles on the server and back. */
    @Test fun channelPageSubscribeToggles() {
        alice()
        val was = runBlocking { repo.channel(10).subscribed }
        val (now, next) = if (was) "Subscribed" to "Subscribe" else "Subscribe" to "Subscribed"
        app {
            AlertTaps.tapped("/channel/10")
            see("Slow beats all night long.")
            see("Website")
            tap(now)
            see(next)
            assertEquals(!was, runBlocking { repo.channel(10).subscribed })
            tap(next)
            see(now)
        }
        assertEquals(was, runBlocking { repo.channel(10).subscribed })
    }

    /** A poll post on the community tab takes one vote (a second answers already_voted with the poll);
     *  its page adds a comment and deletes it. */
    @Test fun communityPollVoteAndComment() {
        Stand.signIn("bob@stream.test", "bob-pass-2")
        val post = runBlocking { repo.acceptTerms("2025-06"); repo.posts.create(11, "Poll $stamp", listOf("Yes $stamp", "No $stamp"), null) }
        val (yes, no) = post.poll!!.options
        alice()
        runBlocking { repo.acceptTerms("2025-06") }
        app {
            AlertTaps.tapped("/channel/11")
            // The rails above the tabs (Upcoming, the Shorts shelf) load on their own and push the tabs and posts down.
            Stand.actOn(compose, hasText("COMMUNITY"))
            Stand.actOn(compose, hasText("Yes $stamp"))
            see("1 vote")
            assertEquals(yes.id, runBlocking { repo.posts.vote(post.id, no.id) }?.myVote)
            compose.onNode(hasContentDescription("Comments") and hasAnyAncestor(hasText("Poll $stamp"))).performClick()
            see("No comments yet.")
            compose.onNode(hasSetTextAction()).performTextInput("Nice $stamp")
            compose.onNodeWithContentDescription("Send").performClick()
            see("No comments yet.", gone = true)
            assertEquals(listOf("Nice $stamp"), runBlocking { repo.posts.comments(post.id) }.map { it.comment })
            compose.onAllNodesWithContentDescription("More options")[1].performClick()
            tap("Delete comment")
            see("No comments yet.")
        }
        assertTrue(runBlocking { repo.posts.comments(post.id) }.isEmpty())
    }

    /** The card menu's "Save to Watch later" puts the video in the first (default) list. */
    @Test fun cardMenuWatchLaterQuickSave() {
        val vid = Stand.uploadAsBob("Card $stamp")
        alice()
        app {
            AlertTaps.tapped("/channel/11")
            Stand.openCardMenu(compose, "Card $stamp", "Save to Watch later")
            tap("Save to Watch later")
            Stand.waitForText(compose, "Saved to")
        }
        runBlocking { assertTrue(repo.watchLists().first().id in repo.videoWatchLists(vid)) }
    }
}
