package co.bridador.streams.platform

import co.bridador.streams.data.model.LatestApp

/**
 * The in-process self-update seam: decides whether a release is newer and installs it.
 */
interface SelfUpdater {
  /** True iff [latest] is newer than what's running. */
  fun isNewer(latest: LatestApp): Boolean

  /** Download [url] and install it; [onProgress] receives the progress as a fraction. */
  suspend fun downloadAndInstall(url: String, onProgress: (Float) -> Unit)

  /** Whether the app is currently allowed to install the update;
   *  [requestInstallPermission] asks the system for that permission. */
  fun canInstall(): Boolean
  /**
   * This returns nothing. Whether permission was granted shows only through a later canInstall()
   * call.
   */
  fun requestInstallPermission()
}
