package co.bridador.streams

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric, the app's host here, creates SleeplessApp and then launches MainActivity,
 * pointed at the stand-in backend by the server-URL setting. Prints what the first screen shows and
 * writes a screenshot; then signs in as a seeded user and does the same for Home. Run by build/start-app.sh (not a test: plain `mvn test` skips it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Stand.pointAtBackend()
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.settle(compose)
            show("first screen", "target/start-screen.png")
            // Then as a user would: sign in with a seeded account, and Home fills from the backend.
            if (compose.onAllNodesWithText("Email").fetchSemanticsNodes().isNotEmpty()) {
                compose.onNodeWithText("Email").performTextInput("alice@stream.test")
                compose.onNodeWithText("Password").performTextInput("alice-pass-1")
                compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
                Stand.settle(compose, 6_000)
                show("after signing in", "target/start-home.png")
            }
        }
    }

    private fun show(what: String, file: String) {
        println("=== $what ===\n" + compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        val out = File(file)
        out.parentFile?.mkdirs()
        out.outputStream().use { s -> compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, s) }
        println("screenshot: ${out.absolutePath}")
    }
}
