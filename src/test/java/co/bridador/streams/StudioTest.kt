package co.bridador.streams

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import co.bridador.streams.data.model.StudioVideoPatch
import co.bridador.streams.data.repo.StudioLogic
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The studio as bob, owner of Bob Builds (11): upload, studio home, editing, thumbnails, premieres, end screens,
 *  scheduled streams and analytics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StudioTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo get() = SleeplessApp.repo
    private val stamp = System.nanoTime().toString().takeLast(7)

    /** A loading box, the side drawer's (closed, off screen) aside. */
    private val loading = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate) and !Stand.inDrawer
    private fun see(text: String, gone: Boolean = false) = Stand.waitExact(compose, text, gone)
    private fun tap(text: String) { see(text); compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick() }

    /** Launches the app on Studio (You → Studio), or on the studio page of [title] when given. */
    private fun studio(title: String? = null, body: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { sc ->
        tap("YOU")
        tap("Edit, schedule and publish your videos; thumbnails and end screens")
        title?.let {
            see(it); compose.onNodeWithText(it).performClick(); see("EDIT VIDEO")
            compose.waitUntil(15_000) { compose.onAllNodes(loading).fetchSemanticsNodes().isEmpty() } // the video's form is in
        }
        body(sc)
    }

    /** The upload lands in the channel; the studio home lists it under All and Published, not Drafts. */
    @Test fun uploadListedInStudioWithFilters() {
        val title = "Upload $stamp"
        val id = Stand.uploadAsBob(title)
        assertTrue(runBlocking { repo.channelVideos(11) }.any { it.id == id })
        studio {
            see(title)
            compose.onNode(hasText("Drafts") and hasClickAction()).performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(loading).fetchSemanticsNodes().isEmpty() } // the Drafts list is in
            see(title, gone = true)
            compose.onNode(hasText("Published") and hasClickAction()).performClick()
            see(title)
        }
    }

    /** Title and tags saved as StudioLogic normalises them; a tag over the limit blocks saving. */
    @Test fun editTitleAndTags() {
        val id = Stand.uploadAsBob("Edit $stamp")
        studio("Edit $stamp") {
            compose.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("Edited $stamp")
            val tags = compose.onNode(hasSetTextAction() and hasText("Tags"))
            tags.performTextReplacement("x".repeat(41))
            see("Tags can be up to 40 characters.")
            compose.onNodeWithText("Save changes").assertIsNotEnabled()
            tags.performTextReplacement(" lathe , Lathe, wood   turning,, ")
            tap("Save changes")
            see("Saved.")
        }
        val v = runBlocking { repo.studio.video(id) }
        assertEquals("Edited $stamp", v.title)
        assertEquals(listOf("lathe", "wood turning"), v.tags)
    }

    /** A draft's premiere is scheduled with the date and time pickers, then cancelled. */
    @Test fun premiereScheduledAndCancelled() {
        val id = Stand.uploadAsBob("Premiere $stamp")
        runBlocking { repo.studio.update(id, StudioVideoPatch(published = false)) }
        studio("Premiere $stamp") {
            tap("Schedule a premiere")
            tap("Next")
            tap("Schedule")
            see("Premiere scheduled. Subscribers got a bell.")
            assertNotNull(runBlocking { repo.studio.video(id) }.premiere)
            tap("Cancel the premiere")
            see("Premiere cancelled; it's a draft.")
        }
        assertNull(runBlocking { repo.studio.video(id) }.premiere)
    }

    /** StudioLogic refuses a video element with no video; subscribe + best-for-viewer save and read back. */
    @Test fun endScreenRefusedThenSaved() {
        val id = Stand.uploadAsBob("Ends $stamp", Stand.video(26, "64x48"))
        studio("Ends $stamp") {
            repeat(3) { tap("Add an element") }
            tap("Save end screen")
            see("Pick a video for each video element.")
            compose.onAllNodesWithContentDescription("Remove")[2].performClick()
            tap("Save end screen")
            see("End screen saved.")
        }
        assertEquals(listOf("subscribe", "best"), runBlocking { repo.studio.endScreen(id) }.elements.map { it.kind })
    }

    /** A stream announced through repo.studio is listed on Scheduled streams and deleted (cancelled) from its menu. */
    @Test fun scheduledStreamListedAndCancelled() {
        val title = "Stream $stamp"
        Stand.signIn("bob@stream.test", "bob-pass-2")
        runBlocking {
            repo.studio.scheduled(11).events.forEach { repo.studio.cancelScheduled(it.id) }
            repo.studio.scheduleStream(11, title, StudioLogic.isoUtc(System.currentTimeMillis() + 3_600_000), " ")
        }
        studio {
            tap("Scheduled streams")
            see(title)
            compose.onNodeWithContentDescription("More").performClick()
            tap("Delete")
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Delete").fetchSemanticsNodes().size == 1 }
            tap("Delete")
            see("Cancelled.")
            see(title, gone = true)
        }
        assertTrue(runBlocking { repo.studio.scheduled(11) }.events.isEmpty())
    }

    /** A counted view shows in the video's analytics, opened from its studio page. */
    @Test fun analyticsShowsCountedView() {
        val id = Stand.uploadAsBob("Counted $stamp")
        runBlocking { repo.analytics.countView(id, "home") }
        studio("Counted $stamp") {
            tap("Analytics")
            see("1 all time")
        }
    }

    /** On the video's studio page, an image picked with "Upload an image", then a frame sent with "Use this frame",
     *  each become the thumbnail. */
    @Test fun thumbnailUploadedThenFromFrame() {
        val id = Stand.uploadAsBob("Thumb $stamp", Stand.video(4, "64x48"))
        val jpg = File.createTempFile("thumb", ".jpg")
        check(ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=64x36", "-frames:v", "1", jpg.path)
            .inheritIO().start().waitFor() == 0)
        fun version() = runBlocking { repo.studio.video(id) }.thumbnailVersion ?: 0
        val before = version()
        studio("Thumb $stamp") { sc ->
            tap("Upload an image")
            compose.waitForIdle()
            sc.onActivity { a -> // the picker's answer, as the system's content picker gives it
                val s = shadowOf(a)
                s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg)))
            }
            see("Thumbnail updated.")
            val picked = version()
            assertTrue(picked > before)
            tap("Use this frame")
            Stand.waitForText(compose, "Making the thumbnail from")
            compose.waitUntil(15_000) { version() > picked }
        }
    }
}
