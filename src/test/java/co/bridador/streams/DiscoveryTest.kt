package co.bridador.streams

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home, Search, Trending, Subscriptions, topics, Upcoming and Shorts, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo get() = SleeplessApp.repo

    private fun alice() = Stand.signIn("alice@stream.test", "alice-pass-1")

    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /** Scrolls the screen's first scrolling list until [text] shows, retrying while pages load. */
    private fun scrollTo(text: String) = compose.waitUntil(timeoutMillis = 15_000) {
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /** Home lists a fresh upload from the backend. */
    @Test fun homeFeedShowsUpload() {
        val title = "tC home ${System.nanoTime()}"
        Stand.uploadAsBob(title)
        alice()
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.waitForText(compose, "Late-night lo-fi radio")
            scrollTo(title)
        }
    }

    /** With the server unreachable, Home shows its error screen (not a crash) with Try again. */
    @Test fun homeErrorWhenServerUnreachable() {
        alice()
        val closed = java.net.ServerSocket(0).use { it.localPort }
        runBlocking { repo.setBaseUrl(Stand.baseUrl.substringBeforeLast(':') + ":$closed") }
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                Stand.waitForText(compose, "Couldn't load the feed")
                compose.onNodeWithText("Try again").assertExists()
            }
        } finally {
            runBlocking { repo.setBaseUrl(Stand.baseUrl) }
        }
    }

    /** Two characters or more search through the backend; the query is kept as a recent search and cleared; a search
     *  overtaken by more typing shows no error. */
    @Test fun searchAndRecentSearches() {
        val token = "q${System.nanoTime()}"
        val title = "tC find $token"
        Stand.uploadAsBob(title)
        alice()
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.waitForText(compose, "Late-night lo-fi radio")
            compose.onNodeWithContentDescription("Search").performClick()
            val field = compose.onNode(hasSetTextAction())
            field.performTextInput(token)
            Stand.waitForText(compose, title)
            field.performImeAction()
            field.performTextClearance()
            Stand.waitForText(compose, "Recent searches")
            Stand.waitForText(compose, token)
            // Typing on while a search is in flight (here a server that never answers) drops it without an error.
            java.net.ServerSocket(0).use { silent ->
                runBlocking { repo.setBaseUrl("http://127.0.0.1:${silent.localPort}") }
                try {
                    field.performTextInput("ab")
                    Stand.waitExact(compose, "Recent searches", gone = true)
                    field.performTextInput("c")
                    assertFalse(runCatching { compose.waitUntil(timeoutMillis = 1_500) { compose.onAllNodesWithText("Search didn't work").fetchSemanticsNodes().isNotEmpty() } }.isSuccess)
                } finally {
                    runBlocking { repo.setBaseUrl(Stand.baseUrl) }
                }
            }
            field.performTextClearance()
            Stand.waitForText(compose, "Recent searches")
            compose.onNodeWithText("Clear", ignoreCase = true).performClick()
            compose.waitUntil(timeoutMillis = 15_000) { compose.onAllNodesWithText(token, substring = true).fetchSemanticsNodes().isEmpty() }
        }
    }

    /** Trending loads its first page of 30 and the next one on scrolling to the end. */
    @Test fun trendingPages() {
        val need = 31 - runBlocking { repo.trending(0, 100)!!.videos.size }
        if (need > 0) { val f = Stand.smallVideo(); repeat(need) { Stand.uploadAsBob("tC trend $it ${System.nanoTime()}", f) } }
        alice()
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.waitForText(compose, "Late-night lo-fi radio")
            Stand.openFromDrawer(compose, "Trending")
            Stand.waitForText(compose, "MOST WATCHED THIS WEEK")
            compose.waitUntil(timeoutMillis = 15_000) {
                runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("31")) }.isSuccess
            }
        }
    }

    /** The Subs tab shows a subscribed channel's new upload. */
    @Test fun subscriptionsShowUpload() {
        val title = "tC subs ${System.nanoTime()}"
        alice()
        runBlocking { repo.setSubscribed(11, true) }
        Stand.uploadAsBob(title)
        alice()
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.waitForText(compose, "Late-night lo-fi radio")
            compose.onNode(tab("SUBS")).performClick()
            Stand.waitForText(compose, "SUBSCRIPTIONS")
            scrollTo(title)
        }
    }

    /** A topic from the drawer lists its channels from the directory. */
    @Test fun topicPageListsDirectory() {
        alice()
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.waitForText(compose, "Late-night lo-fi radio")
            Stand.openFromDrawer(compose, "Music")
            Stand.waitForText(compose, "TOPIC")
            Stand.waitForText(compose, "Carol's Lo-Fi Lounge")
        }
    }

    /** Upcoming lists an announced stream; its sheet's "Notify me" sets the reminder on the server. */
    @Test fun upcomingAndReminder() {
        val title = "tC soon ${System.nanoTime()}"
        Stand.signIn("bob@stream.test", "bob-pass-2")
        val id = runBlocking { repo.studio.scheduleStream(11, title, Instant.now().plusSeconds(7200).toString(), null).id }
        alice()
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.waitForText(compose, "Late-night lo-fi radio")
            Stand.openFromDrawer(compose, "Upcoming")
            Stand.waitForText(compose, "UPCOMING")
            scrollTo(title)
            compose.onAllNodesWithText(title).onFirst().performClick()
            Stand.waitForText(compose, "Notify me")
            compose.onNodeWithText("Notify me").performClick()
            Stand.waitForText(compose, "Reminder set")
        }
        assertTrue(runBlocking { repo.upcomingEvent(id).reminded })
    }

    /** The Shorts tab opens at the newest short; Like sets the like on the server. */
    @Test fun shortsLoadAndLike() {
        val title = "tC short ${System.nanoTime()}"
        val id = Stand.uploadAsBob(title, Stand.video(3, "90x160"))
        alice()
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.waitForText(compose, "Late-night lo-fi radio")
            compose.onNode(tab("SHORTS")).performClick()
            compose.waitUntil(timeoutMillis = 15_000) { compose.onAllNodesWithContentDescription("Like").fetchSemanticsNodes().isNotEmpty() }
            Stand.waitForText(compose, title)
            compose.onAllNodesWithContentDescription("Like").onFirst().performClick()
            compose.waitUntil(timeoutMillis = 15_000) { runBlocking { repo.cards.state("video", id)?.liked == true } }
        }
    }
}
