package co.bridador.streams

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import co.bridador.streams.data.chat.ChatStatus
import co.bridador.streams.data.chat.LiveChat
import co.bridador.streams.data.chat.SendResult
import co.bridador.streams.data.repo.StudioLogic
import co.bridador.streams.notify.AlertTaps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live chat on carol's live Lo-Fi Lounge (channel 10), over BOSH to the real chat server, and the chat rail
 *  when there is no chat. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo get() = SleeplessApp.repo

    /** The engine for [email] as the panel builds it: chat info for the channel, then repo.liveChat. */
    private fun chatAs(email: String, password: String): LiveChat {
        Stand.signIn(email, password)
        return repo.liveChat(runBlocking { repo.chatInfo(10)!! })
    }

    /** Alice's line reaches bob (masked, not his) and comes back to her marked as hers; a rejected line is never sent. */
    @Test fun twoUsersExchangeMessages() = runBlocking<Unit>(Dispatchers.IO) {
        val alice = chatAs("alice@stream.test", "alice-pass-1")
        val bob = chatAs("bob@stream.test", "bob-pass-2")
        val jobs = listOf(launch { alice.run() }, launch { bob.run() })
        try {
            withTimeout(30_000) { alice.status.first { it == ChatStatus.Live }; bob.status.first { it == ChatStatus.Live } }
            val tag = System.nanoTime()
            assertTrue(alice.send("slurword $tag") is SendResult.Rejected)
            assertEquals(SendResult.Sent, alice.send("darn it $tag"))
            val seen = withTimeout(30_000) { bob.messages.first { l -> l.any { "$tag" in it.text } } }.first { "$tag" in it.text }
            assertEquals("**** it $tag", seen.text)
            assertEquals("alice", seen.nick)
            assertFalse(seen.mine)
            assertTrue(withTimeout(30_000) { alice.messages.first { l -> l.any { "$tag" in it.text } } }.first { "$tag" in it.text }.mine)
        } finally {
            jobs.forEach { it.cancel() }
        }
    }

    /** The live page (opened from Home's live row) reports another user's chat line from a long-press; a server
     *  without the chat route: the page says chat is coming soon;
     *  a live channel whose streamer turned chat off (Pixel Night, live through a stream bob schedules for now)
     *  says chat is off. */
    @Test fun reportLineThenComingSoonOrChatOff() {
        val bob = chatAs("bob@stream.test", "bob-pass-2")
        val stream = runBlocking {
            repo.studio.scheduleStream(13, "Pixels live ${System.nanoTime()}", StudioLogic.isoUtc(System.currentTimeMillis()), null).id
        }
        try {
            Stand.signIn("alice@stream.test", "alice-pass-1")
            runBlocking { repo.acceptTerms("2025-06") }
            Stand.bindPlaybackService()
            ActivityScenario.launch(MainActivity::class.java).use {
                try {
                    Stand.waitForText(compose, "Late-night lo-fi radio")
                    compose.onAllNodes(hasText("Late-night lo-fi radio") and hasClickAction()).onFirst().performClick()
                    Stand.waitForText(compose, "Chat as alice")
                    // A long-press on bob's line in the rail reports it.
                    val line = "hello from bob ${System.nanoTime()}"
                    val bobRuns = CoroutineScope(Dispatchers.IO).launch { bob.run() }
                    try {
                        runBlocking { withTimeout(30_000) { bob.status.first { it == ChatStatus.Live } }; assertEquals(SendResult.Sent, bob.send(line)) }
                        Stand.waitForText(compose, line)
                        compose.onNodeWithText(line, substring = true).performTouchInput { longClick() }
                        for (label in listOf("Report message", "Spam or scam", "Send report")) {
                            Stand.waitForText(compose, label)
                            compose.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performClick()
                        }
                        Stand.waitForText(compose, "Thanks. Staff review every report within 24 hours.")
                        compose.onNodeWithText("Done").performClick()
                    } finally {
                        bobRuns.cancel()
                    }
                    compose.onNodeWithText("About", ignoreCase = true).performClick()
                    runBlocking { repo.setBaseUrl(Stand.baseUrl + "/no-chat-here") }
                    compose.onNodeWithText("Live chat", ignoreCase = true).performClick()
                    Stand.waitForText(compose, "Live chat is coming soon")
                    runBlocking { repo.setBaseUrl(Stand.baseUrl) }
                    AlertTaps.tapped("/view/pixelnight")
                    Stand.waitForText(compose, "The streamer turned chat off for this channel.")
                } finally {
                    runBlocking { repo.setBaseUrl(Stand.baseUrl) }
                    compose.runOnUiThread { AndroidGraph.player.close() }
                }
            }
        } finally {
            Stand.signIn("bob@stream.test", "bob-pass-2")
            runBlocking { repo.studio.cancelScheduled(stream) } // Pixel Night goes off air again
        }
    }
}
