package co.bridador.streams

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
 * writes a screenshot. Run by build/start-app.sh (not a test: plain `mvn test` skips it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Stand.pointAtBackend()
        ActivityScenario.launch(MainActivity::class.java).use {
            Stand.settle(compose)
            println("=== first screen ===\n" + compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
            val out = File(System.getProperty("sleepless.screenshot") ?: "target/start-screen.png")
            out.parentFile?.mkdirs()
            out.outputStream().use { s -> compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, s) }
            println("screenshot: ${out.absolutePath}")
        }
    }
}
