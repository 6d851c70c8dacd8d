package co.bridador.streams

import androidx.compose.ui.test.junit4.ComposeTestRule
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
}
