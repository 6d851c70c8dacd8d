package co.bridador.streams

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import co.bridador.streams.push.StreamsMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Alerts: the background check, push messages, notification taps and the alert worker's schedule. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<SleeplessApp>()
    private val repo get() = SleeplessApp.repo

    @Before fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun posted(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun aliceWithAlerts() {
        Stand.signIn("alice@stream.test", "alice-pass-1")
        runBlocking { repo.setAlertsEnabled(true) }
    }

    /** The first check only sets the mark; bob's upload to a channel alice follows is then posted once, on the uploads
     *  channel, and tapping it opens the video. */
    @Test fun newUploadPostedOnceAndTapOpensIt() {
        val bob = Stand.device()
        runBlocking { bob.login("bob@stream.test", "bob-pass-2"); bob.acceptTerms("2025-06") }
        aliceWithAlerts()
        runBlocking { repo.setSubscribed(11, true); assertTrue(app.alerts.poll()) }
        assertEquals(0, posted().size)
        val title = "Alert upload ${System.currentTimeMillis()}"
        runBlocking { bob.upload(11, title, "Only on its watch page $title", Stand.smallVideo()) }
        runBlocking { app.alerts.poll(); app.alerts.poll() }
        val mine = posted().filter { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.contains(title) == true }
        assertEquals(1, mine.size)
        assertEquals("alerts", mine[0].channelId)
        Stand.bindPlaybackService()
        ActivityScenario.launch<MainActivity>(shadowOf(mine[0].contentIntent).savedIntent).use {
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Only on its watch page $title").fetchSemanticsNodes().isNotEmpty() }
            compose.runOnUiThread { AndroidGraph.player.close() } // the process's player: no mini player left for the next test
        }
    }

    /** A push data message posts on its category's channel when signed in with alerts on, once per id, and not at all
     *  with alerts off. */
    @Test fun pushMessagePostsOnItsChannel() {
        aliceWithAlerts()
        val service = Robolectric.buildService(StreamsMessagingService::class.java).create().get()
        val id = (System.currentTimeMillis() / 10 % 1_000_000_000).toInt()
        fun push(id: Int) = service.onMessageReceived(RemoteMessage.Builder("alerts@fcm.googleapis.com").setData(mapOf(
            "id" to "$id", "title" to "Live now", "body" to "Carol's Lo-Fi Lounge started a live stream", "link" to "/view/lofi", "category" to "live",
        )).build())
        push(id); push(id)
        assertEquals(listOf("alerts_live"), posted().map { it.channelId })
        runBlocking { repo.setAlertsEnabled(false) }
        push(id + 1)
        assertEquals(1, posted().size)
    }

    /** The background worker is scheduled only while signed in with alerts on. */
    @Test fun alertWorkerFollowsSignInAndAlerts() {
        val wm = WorkManager.getInstance(app)
        fun scheduled() = wm.getWorkInfosForUniqueWork("sleepless-alerts").get().any { !it.state.isFinished }
        aliceWithAlerts()
        Stand.await { scheduled() }
        runBlocking { repo.logout() }
        Stand.await { !scheduled() }
        aliceWithAlerts()
        Stand.await { scheduled() }
        runBlocking { repo.setAlertsEnabled(false) }
        Stand.await { !scheduled() }
    }
}
