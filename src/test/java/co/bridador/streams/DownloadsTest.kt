package co.bridador.streams

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSpec
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import co.bridador.streams.data.model.DownloadStatus
import co.bridador.streams.download.DownloadLogic
import co.bridador.streams.download.DownloadSync
import co.bridador.streams.download.StreamsDownloadService
import co.bridador.streams.notify.AlertTaps
import co.bridador.streams.playback.AndroidPlayerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Downloads: a download through the app's downloader (also from the watch page's chip), the downloads page, the local copy and the offline re-check. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo get() = SleeplessApp.repo

    private fun waitFor(text: String, gone: Boolean = false) = compose.waitUntil(timeoutMillis = 30_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() == gone
    }

    /** Leaves the watch page with back and closes the player from the mini bar, in a person's order. A close made while
     *  the page is up can come before its play effect has settled, and that effect then plays the title again. */
    private fun leaveAndClose(sc: ActivityScenario<MainActivity>) {
        sc.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
        val close = hasContentDescription("Close player")
        compose.waitUntil(30_000) { compose.onAllNodes(close).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(close).performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(close).fetchSemanticsNodes().isEmpty() }
    }

    /** Bob uploads; alice's download waits for Wi-Fi until that setting goes off, then is listed with its storage;
     *  the local copy still reads after bob deletes the video, and the re-check then removes the download. */
    @Test fun downloadListReadLocallyAndRevalidate() {
        // Robolectric's default network is connected but not validated, which media3 requires.
        val cm = ApplicationProvider.getApplicationContext<SleeplessApp>().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // The app's player connects to its service before the first page, as a later watch page finds it.
        Stand.bindPlaybackService()
        (AndroidGraph.player.engine as AndroidPlayerEngine).connect()
        Stand.await { (AndroidGraph.player.engine as AndroidPlayerEngine).controller != null }
        val bob = Stand.device()
        val title = "Download me ${System.currentTimeMillis()}"
        val v = runBlocking {
            bob.login("bob@stream.test", "bob-pass-2"); bob.acceptTerms("2025-06")
            bob.upload(11, title, "", Stand.smallVideo())
        }
        val chip = "Chip ${System.currentTimeMillis()}"
        val w = runBlocking { bob.upload(11, chip, "", Stand.smallVideo()) }
        Stand.signIn("alice@stream.test", "alice-pass-1")
        val dl = AndroidGraph.downloads
        // Wi-Fi only on (toggled so the manager restarts its network watch on the validated network).
        runBlocking { repo.setDownloadWifiOnly(true) }
        dl.setWifiOnly(false); dl.setWifiOnly(true)
        val start = CoroutineScope(Dispatchers.IO).async {
            dl.start(DownloadSync.spec(repo, repo.video(v.id), null, System.currentTimeMillis()))
        }
        Stand.await { start.isCompleted }
        runBlocking { start.await() }
        // The system starts the download service that start() asked for; it resumes the manager.
        Robolectric.buildService(StreamsDownloadService::class.java).create().startCommand(0, 1)
        // Robolectric's network is mobile (metered): the download waits for Wi-Fi until the setting goes off.
        Stand.await { dl.item(v.id)?.status == DownloadStatus.WaitingForWifi }
        runBlocking { repo.setDownloadWifiOnly(false) }
        Stand.await { dl.item(v.id)?.isDone == true }
        val size = dl.item(v.id)!!.bytes
        assertTrue(size > 0 && dl.storageUsedBytes.value >= size)

        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("YOU")
            compose.onAllNodesWithText("YOU").onFirst().performClick()
            compose.onNodeWithText("Videos saved on this device to watch offline").performClick()
            waitFor(title)

            runBlocking { bob.studio.delete(v.id) }
            val local = dl.resolve(MediaItem.Builder().setMediaId("video:${v.id}").setUri("http://offline.invalid/v").build())
            val source = dl.playbackDataSourceFactory.createDataSource()
            val spec = DataSpec.Builder().setUri(local.localConfiguration!!.uri).setKey(local.localConfiguration!!.customCacheKey).build()
            var read = 0L
            source.open(spec)
            val buf = ByteArray(16 * 1024)
            while (true) { val n = source.read(buf, 0, buf.size); if (n == C.RESULT_END_OF_INPUT) break; read += n }
            source.close()
            assertEquals(size, read)

            // Without the server's copy the watch page plays the download inside 30 days, and refuses it past them.
            val player = AndroidGraph.player
            compose.onNodeWithText(title).performClick()
            compose.waitUntil(30_000) { player.nowPlaying?.key == "video:${v.id}" }
            Stand.awaitPlayer("video:${v.id}")
            leaveAndClose(it)
            dl.markVerified(v.id, System.currentTimeMillis() - DownloadLogic.OFFLINE_LIMIT_MS - 86_400_000L)
            waitFor("Go online to keep watching")
            compose.onNodeWithText(title).performClick()
            waitFor("Couldn't load this")
            assertEquals(null, player.nowPlaying)
            assertEquals("http://offline.invalid/v", dl.resolve(MediaItem.Builder().setMediaId("video:${v.id}").setUri("http://offline.invalid/v").build()).localConfiguration!!.uri.toString())

            assertTrue(v.id in runBlocking { DownloadSync.revalidate(repo, dl, System.currentTimeMillis()) })
            waitFor(title, gone = true)

            // From the UI: the watch page's download chip opens the download sheet, which starts the download.
            runBlocking { repo.setDownloadQuality(DownloadLogic.ASK) }
            AlertTaps.tapped("/play/${w.id}")
            Stand.actOn(compose, hasText("DOWNLOAD") and hasClickAction(), 30_000) // the header above still fills in
            // The upload's HLS has its own height and half of it: the sheet asks, and the copy is saved at the pick.
            waitFor("Choose a quality")
            compose.onNodeWithText("60p").performClick()
            waitFor("\"$chip\" is being saved to this device.")
            // The manager reports to the main looper, which compose's wait doesn't always run: Stand.await runs it.
            Stand.await(60_000) { dl.item(w.id)?.isDone == true }
            assertEquals(60, dl.item(w.id)!!.meta.height)
            leaveAndClose(it)
            runBlocking { bob.studio.delete(w.id) }
            AlertTaps.tapped("/play/${w.id}")
            compose.waitUntil(30_000) { player.nowPlaying?.key == "video:${w.id}" }
            Stand.awaitPlayer("video:${w.id}")
            compose.runOnUiThread { player.close() }
            dl.remove(w.id)
        }
        assertEquals(null, dl.item(v.id))
    }
}
