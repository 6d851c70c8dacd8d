/*
 * Hosts the Compose UI and handles Android-side entry points. Alert-tap intents go to AlertTaps on
 * a fresh launch and from onNewIntent. On Android 13 and later it asks once for notification
 * permission. Each onStart launches an alert poll.
 */
package co.bridador.streams

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope

import co.bridador.streams.notify.AlertNotifier
import co.bridador.streams.notify.AlertTaps
import co.bridador.streams.ui.SleeplessRoot

import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate. Both bars use the same near-black dark style, so their
        // icons are drawn light.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0xFF000002.toInt()),
            navigationBarStyle = SystemBarStyle.dark(0xFF000002.toInt()),
        )
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) handleIntent(intent) // only on a fresh launch, not on re-creation

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Activity-result launchers must be registered before the activity reaches STARTED. So
            // this is registered on every onCreate, even when no request follows.
            val permLauncher = registerForActivityResult(
                androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
            ) { /* result not needed */ }
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Only ask once per fresh launch.
                if (savedInstanceState == null) permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        setContent {
            // remember keeps a single AndroidPlatform, bound to this activity, across
            // recompositions.
            val platform = remember { AndroidPlatform(this) }
            SleeplessRoot(repo = SleeplessApp.repo, platform = platform)
        }
    }

    // Handle an alert tap that arrives while the activity is already running.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls, including after recreation, see
        // the tapped alert.
        setIntent(intent)
        handleIntent(intent)
    }

    // Foreground check-in on app-open, at most once a minute.
    override fun onStart() {
        super.onStart()
        // lifecycleScope cancels the poll if the activity is destroyed. It fires on every return
        // to the foreground.
        lifecycleScope.launch { AlertNotifier.poll(this@MainActivity, minIntervalMs = 60_000L) }
    }

    private fun handleIntent(i: Intent?) {
        // Only the custom action is handled. A missing alert_link extra reaches AlertTaps.tapped
        // as null.
        if (i?.action == "co.bridador.streams.OPEN_ALERT") AlertTaps.tapped(i.getStringExtra("alert_link"))
    }
}
