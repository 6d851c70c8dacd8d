package co.bridador.streams

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: MainActivity shows the first screen from the backend and takes alert taps. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Signed out the first screen is sign-in; signing in turns it into Home, filled from the backend's feed. */
    @Test fun startsAtSignInThenHomeFromBackend() {
        runBlocking { SleeplessApp.repo.setBaseUrl(Stand.baseUrl); SleeplessApp.repo.logout() }
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.waitForText(compose, "Sign in with QR")
            runBlocking { SleeplessApp.repo.login("alice@stream.test", "alice-pass-1") }
            Stand.waitForText(compose, "Late-night lo-fi radio") // carol's seeded live stream, from GET feed
        }
    }

    /** An OPEN_ALERT intent with a channel link opens that channel's page. */
    @Test fun alertTapOpensItsChannel() {
        Stand.signIn("alice@stream.test", "alice-pass-1")
        val tap = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction("co.bridador.streams.OPEN_ALERT").putExtra("alert_link", "/channel/11")
        ActivityScenario.launch<MainActivity>(tap).use { Stand.waitForText(compose, "Workshop projects, start to finish.") }
    }
}
