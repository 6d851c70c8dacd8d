package co.bridador.streams.platform

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * Alert-permission state plus the actions that can change it, surfaced to the UI so
 * "notifications are blocked" is visible and tappable.
 */
class AlertPermission(
  /** Whether the OS currently lets the app show alerts. */
  val systemOk: Boolean,
  /** Whether [request] can actually do anything on this platform. */
  val canPrompt: Boolean,
  /** Tap handler that asks for the permission. */
  val request: () -> Unit,
  /** Open the OS notification settings. */
  val openSettings: () -> Unit,
)

/**
 * The alert permission for the Alerts screen. On API 33+ [AlertPermission.request] asks for
 * POST_NOTIFICATIONS through the RequestPermission activity-result contract; below that there is
 * nothing to ask for, so only the settings page can help. [AlertPermission.systemOk] is read again
 * each time the screen resumes, so a change made in system settings shows on return.
 */
@Composable
fun rememberAlertPermission(): AlertPermission {
  val context = LocalContext.current
  var systemOk by remember { mutableStateOf(AndroidAlertChannel.systemAllows(context)) }
  // Set when a request is refused and the system will not show its dialog again.
  var refused by remember { mutableStateOf(false) }
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    systemOk = AndroidAlertChannel.systemAllows(context)
    refused = !granted &&
      (context as? Activity)?.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) != true
  }
  LifecycleResumeEffect(Unit) {
    systemOk = AndroidAlertChannel.systemAllows(context)
    onPauseOrDispose { }
  }
  val needsGrant = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
    PackageManager.PERMISSION_GRANTED
  return AlertPermission(
    systemOk = systemOk,
    canPrompt = needsGrant && !refused,
    request = { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) },
    openSettings = {
      context.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    },
  )
}
