package co.bridador.streams.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * The Android alerts channel: one named channel id that every notification path uses.
 */
internal object AndroidAlertChannel {
  /** The one alerts channel id. */
  const val CHANNEL_ID = "alerts"

  /** The OS-level gate: the runtime POST_NOTIFICATIONS grant (33+) AND the app-level
   *  notification toggle. */
  fun systemAllows(context: Context): Boolean {
    // Below API 33 there is no runtime notification permission, so only the app-level toggle
    // counts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) return false
    // This is still needed with the permission granted, because the user can switch notifications
    // off in settings.
    return NotificationManagerCompat.from(context).areNotificationsEnabled()
  }
}
