package co.bridador.streams

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import co.bridador.streams.playback.AndroidPlayerEngine
import java.time.Duration
import co.bridador.streams.playback.PlaybackService
import org.robolectric.Robolectric
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import co.bridador.streams.data.ApiClient
import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.TokenVault
import co.bridador.streams.data.api.SleeplessApi
import co.bridador.streams.data.api.UploadFile
import co.bridador.streams.data.repo.SleeplessRepository
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking

/** Test helpers: the stand-in backend's address comes from -Dsleepless.baseUrl (build/test.sh sets it). */
object Stand {
    val baseUrl: String get() = System.getProperty("sleepless.baseUrl").orEmpty().ifBlank {
        error("-Dsleepless.baseUrl is not set: run the tests through build/test.sh, which starts stubs/")
    }

    /** The server-URL setting, as a user would set it on the sign-in screen. */
    fun pointAtBackend() = runBlocking { SleeplessApp.instance.session.setBaseUrl(baseUrl) }

    /** Lets the app's network calls and recompositions finish. */
    fun settle(compose: ComposeTestRule, ms: Long = 3_000) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { compose.waitForIdle(); Thread.sleep(100) }
    }

    /** Signs in through the app's repository as the sign-in screen does (server URL, then login), signing out first. */
    fun signIn(email: String, password: String) = runBlocking {
        val repo = SleeplessApp.repo
        repo.setBaseUrl(baseUrl); repo.logout(); repo.login(email, password)
    }

    /** A 1 s mp4 made with ffmpeg in a temp file, staged as the upload screen stages a pick. */
    fun smallVideo(): UploadFile {
        val f = File.createTempFile("clip", ".mp4")
        val p = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10",
            "-pix_fmt", "yuv420p", f.path).inheritIO().start()
        check(p.waitFor() == 0) { "ffmpeg failed" }
        return UploadFile(f.path, f.name, f.length())
    }

    /** An mp4 of [seconds] s at [size] ("WxH"; taller than wide and short makes a Short), staged like smallVideo. */
    fun video(seconds: Int, size: String): UploadFile {
        val f = File.createTempFile("clip", ".mp4")
        val p = ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=$seconds:size=$size:rate=5",
            "-pix_fmt", "yuv420p", f.path).inheritIO().start()
        check(p.waitFor() == 0) { "ffmpeg failed" }
        return UploadFile(f.path, f.name, f.length())
    }

    /** Bob accepts the terms and uploads [title] to Bob Builds (11); returns its id, bob left signed in. */
    fun uploadAsBob(title: String, file: UploadFile = smallVideo()): Int = runBlocking {
        signIn("bob@stream.test", "bob-pass-2")
        SleeplessApp.repo.acceptTerms("2025-06")
        SleeplessApp.repo.upload(11, title, "", file).id
    }

    /** Waits up to 15 s until some node shows [text] (substring, any case). */
    fun waitForText(compose: ComposeTestRule, text: String) = compose.waitUntil(timeoutMillis = 15_000) {
        compose.onAllNodesWithText(text, substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** A node inside the side drawer (its sheet is the pane). */
    val inDrawer = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))

    /** Opens the side drawer from its edge tab and taps [entry] (scrolled to; topics and streamers load first). */
    fun openFromDrawer(compose: ComposeTestRule, entry: String) {
        compose.onAllNodesWithContentDescription("Open menu").onFirst().performClick()
        val menu = hasScrollToNodeAction() and inDrawer
        compose.waitUntil(timeoutMillis = 15_000) { runCatching { compose.onNode(menu).performScrollToNode(hasText(entry)) }.isSuccess }
        compose.onNode(hasText(entry) and hasAnyAncestor(menu)).performClick()
        compose.waitForIdle()
    }

    /** Scrolls the screen's first scrolling list to the first node matching [node] and acts on it ([act]; a click through
     *  its click action unless given), as one step retried until the action is made: content loading above can move
     *  the node, or take it out of a lazy list's composed items, between a separate scroll and action. */
    fun actOn(compose: ComposeTestRule, node: SemanticsMatcher, ms: Long = 15_000,
              act: SemanticsNodeInteraction.() -> Unit = { performSemanticsAction(SemanticsActions.OnClick) }) =
        compose.waitUntil(timeoutMillis = ms) {
            runCatching {
                compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(node)
                compose.onAllNodes(node).onFirst().act()
            }.isSuccess
        }

    /** Waits up to 15 s until a node shows exactly [text], or with [gone] until none does. */
    fun waitExact(compose: ComposeTestRule, text: String, gone: Boolean = false) = runCatching {
        compose.waitUntil(timeoutMillis = 15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() == gone }
    }.getOrElse { println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); throw it }

    /** Another device (e.g. bob's phone): the app's own repository over its own stores, pointed at the backend, signed out. */
    fun device(): SleeplessRepository = runBlocking {
        val dir = Files.createTempDirectory("device").toFile()
        fun store(n: String) = PreferenceDataStoreFactory.create { File(dir, "$n.preferences_pb") }
        val session = SessionStore(store("settings"), TokenVault(store("vault"), store("legacy")), baseUrl)
        session.setBaseUrl(baseUrl)
        SleeplessRepository(session, SleeplessApi(ApiClient.create(OkHttp.create(), session)) { session.currentBaseUrl() })
    }

    /** Waits for [cond] while running the (paused) main looper's due tasks, for tests without a compose rule. */
    fun await(ms: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100)
        }
    }

    /** Waits until the app's player is ready with [key] (and [cond]), moving Robolectric's clock on: the player's own thread runs by it. */
    fun awaitPlayer(key: String, cond: () -> Boolean = { true }) = await {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val c = (AndroidGraph.player.engine as AndroidPlayerEngine).controller
        AndroidGraph.player.nowPlaying?.key == key && c?.playbackState == Player.STATE_READY && cond()
    }

    /** One PlaybackService for the JVM, as for the process (its media session id must stay unique). */
    private val playback by lazy {
        Robolectric.buildService(PlaybackService::class.java).create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    }

    /** Robolectric's bindService connects nothing by default: hand the app's MediaController the PlaybackService. */
    fun bindPlaybackService() = shadowOf(SleeplessApp.instance)
        .setComponentNameAndServiceForBindService(ComponentName(SleeplessApp.instance, PlaybackService::class.java), playback)

    /** Opens the "⋮" card menu on the row showing [title] until [item] is offered (a row can still move as the page fills in). */
    fun openCardMenu(compose: ComposeTestRule, title: String, item: String) = repeat(3) {
        runCatching { compose.onNode(hasContentDescription("More options") and hasAnyAncestor(hasText(title))).performClick() }
        if (runCatching { compose.waitUntil(5_000) { compose.onAllNodesWithText(item).fetchSemanticsNodes().isNotEmpty() } }.isSuccess) return
    }
}
