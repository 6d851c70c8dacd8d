package co.bridador.streams.platform

import co.bridador.streams.download.NoDownloads
import co.bridador.streams.download.VideoDownloader
import co.bridador.streams.playback.PlayerHost

/**
 * The platform seams the shared UI routes to, implemented per target and provided via
 * [LocalPlatform].
 */
interface PlatformServices {
  /** The video player for this platform. */
  val player: PlayerHost

  /** Share [text] through the platform's share mechanism. */
  fun share(text: String)

  /** The in-process self-updater. */
  val updater: SelfUpdater?

  /** Offline video downloads; [NoDownloads] unless a platform provides a real implementation. */
  val downloads: VideoDownloader get() = NoDownloads

  /** App version name and code for the settings page. */
  val appVersionName: String?
  val appVersionCode: Int

  /** The platform's name for display. */
  val osName: String?

  /** Whether support links are shown. */
  val showSupportLinks: Boolean

  /** How often this platform's background alert check runs, for display. */
  val alertCadence: String?

  /** Run one alert poll. */
  suspend fun pollAlerts()
}
