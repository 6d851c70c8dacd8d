package co.bridador.streams.platform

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
