package co.bridador.streams

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import co.bridador.streams.notify.AlertTaps
import com.google.zxing.client.android.Intents
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in (email, QR), approving another device's QR, sign-out, the terms and 18+ gates, Settings and the update check. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val repo get() = SleeplessApp.repo
    private val alice = "alice@stream.test"

    // Granted, so MainActivity's permission request is not the activity the QR test answers.
    @Before fun allowNotifications() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun waitFor(text: String) = compose.waitUntil(timeoutMillis = 15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun token() = runBlocking { repo.tokenFlow.first() }
    private fun signedOut(base: String = Stand.baseUrl) = runBlocking { repo.setBaseUrl(base); repo.logout() }

    /** The website's QR (stand-in route POST /stub/qr): {code, url}. */
    private fun mintQr(body: String): JsonObject {
        val c = URL(Stand.baseUrl.trimEnd('/') + "/stub/qr").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        return Json.parseToJsonElement(c.inputStream.use { it.readBytes().decodeToString() }).jsonObject
    }

    /** Taps [entry] and answers the scanner's activity-result intent with [text], as the camera would. */
    private fun scan(sc: ActivityScenario<MainActivity>, text: String, entry: String = "Sign in with QR") {
        waitFor(entry)
        compose.onNodeWithText(entry).performScrollTo().performClick()
        compose.waitForIdle()
        sc.onActivity { a ->
            val s = shadowOf(a)
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        }
    }

    /** The Site URL field retargets the app; a wrong password shows the screen's message; sign-out returns to sign-in. */
    @Test fun emailSignInAndSignOut() {
        signedOut(base = "https://media.example")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("https://media.example/")
            compose.onNodeWithText("Site URL").performTextReplacement(Stand.baseUrl)
            compose.onNodeWithText("Email").performTextInput(alice)
            compose.onNodeWithText("Password").performTextInput("not-her-password")
            val signIn = compose.onAllNodesWithText("Sign in").filterToOne(hasClickAction())
            signIn.performScrollTo().performClick()
            waitFor("That email and password don't match.")
            compose.onNodeWithText("Password").performTextReplacement("alice-pass-1")
            signIn.performScrollTo().performClick()
            waitFor("YOU")
            assertEquals(Stand.baseUrl.trimEnd('/') + "/", runBlocking { repo.baseUrl() })
            runBlocking { repo.logout() }
            assertEquals(null, token())
            waitFor("Sign in with QR")
        }
    }

    /** A scanned applogin link signs in; other text and an expired code show the screen's messages. */
    @Test fun qrSignIn() {
        signedOut()
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            waitFor("Sign in with QR")
            scan(sc, "https://example.com/not-a-sign-in")
            waitFor("That QR isn't a Sleepless Streams sign-in code.")
            val expired = mintQr("""{"email":"$alice","password":"alice-pass-1","ttl":1}""")["url"]!!.jsonPrimitive.content
            Thread.sleep(1_500) // the code's one-second life runs out
            scan(sc, expired)
            waitFor("That QR expired")
            scan(sc, mintQr("""{"email":"$alice","password":"alice-pass-1"}""")["url"]!!.jsonPrimitive.content)
            compose.waitUntil(15_000) { token() != null }
            assertEquals("alice", runBlocking { repo.me().username })
        }
    }

    /** Signed in, Settings' "Sign in on another device" scans the QR another device shows and approves it; that
     *  device's claim then signs it in as alice. */
    @Test fun approveAnotherDevicesQr() {
        Stand.signIn(alice, "alice-pass-1")
        val qr = mintQr("{}")
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            waitFor("YOU")
            compose.onAllNodesWithText("YOU").onFirst().performClick()
            compose.onNodeWithContentDescription("Settings").performClick()
            scan(sc, qr["url"]!!.jsonPrimitive.content, entry = "Sign in on another device")
            waitFor("Approved — the other device is signing in.")
        }
        assertEquals("alice", runBlocking { Stand.device().loginWithQr(qr["code"]!!.jsonPrimitive.content, null) }.username)
    }

    /** On the watch page, carol (who has not accepted the terms) posts a comment: the terms dialog holds it back;
     *  agreeing and accepting posts it and it shows on the page. */
    @Test fun termsGate() {
        val title = "tA terms ${System.nanoTime()}"
        val id = Stand.uploadAsBob(title)
        Stand.signIn("carol@stream.test", "carol-pass-3")
        check(runBlocking { repo.needsTerms() }) { "carol has accepted the terms on this backend: restart the stand-in" }
        val text = "first words ${System.nanoTime()}"
        Stand.bindPlaybackService()
        ActivityScenario.launch(MainActivity::class.java).use {
            try {
                waitFor("Late-night lo-fi radio")
                AlertTaps.tapped("/play/$id")
                waitFor(title)
                Stand.actOn(compose, hasSetTextAction()) { performTextInput(text) } // the header above still fills in
                Stand.actOn(compose, hasContentDescription("Post comment"))
                waitFor("Community terms")
                compose.onNodeWithText("I agree", substring = true).performScrollTo().performClick()
                compose.onNodeWithText("Accept").performClick()
                compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            } finally {
                compose.runOnUiThread { AndroidGraph.player.close() } // no mini player left for the next test
            }
        }
    }

    /** Carol's 18+ channel is covered by the age gate for alice; confirming stores over18 on the server. */
    @Test fun ageGate() {
        Stand.signIn(alice, "alice-pass-1")
        runBlocking { repo.setOver18(false) }
        val tap = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction("co.bridador.streams.OPEN_ALERT").putExtra("alert_link", "/channel/12")
        try {
            ActivityScenario.launch<MainActivity>(tap).use {
                waitFor("Age-restricted content")
                compose.onNodeWithText("I'm 18 or older").performClick()
                compose.waitUntil(15_000) { compose.onAllNodesWithText("Age-restricted content").fetchSemanticsNodes().isEmpty() }
                assertTrue(runBlocking { repo.me().over18 })
            }
        } finally {
            runBlocking { repo.setOver18(false) } // alice stays as seeded
        }
    }

    /** Settings: the autoplay switch is saved in SessionStore and shown read back; the update check offers the seeded
     *  0.15.0, downloads it and hands it to the installer. */
    @Test fun settingsSaveAndUpdateCheck() {
        Stand.signIn(alice, "alice-pass-1")
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val before = runBlocking { repo.autoplay.first() }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("YOU")
            compose.onAllNodesWithText("YOU").onFirst().performClick()
            compose.onNodeWithContentDescription("Settings").performClick()
            waitFor("Autoplay")
            compose.onNodeWithText("Autoplay").performScrollTo().performClick()
            compose.waitUntil(15_000) { runBlocking { repo.autoplay.first() } == !before }
            // The screen reads the store through a flow, which brings the new state a moment after the store has it.
            val switch = isToggleable() and hasAnyAncestor(hasText("Autoplay")) and (if (before) isOff() else isOn())
            compose.waitUntil(15_000) { compose.onAllNodes(switch).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Check for updates").performScrollTo().performClick()
            waitFor("Version 0.15.0 is available.")
            // The release is downloaded and handed to the system installer through the FileProvider.
            compose.onNodeWithText("Download and install").performScrollTo().performClick()
            compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val install = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://co.bridador.streams.fileprovider/updates/update.apk", install.data.toString())
        }
    }
}
