/*
 * Supplies the Android implementations that the shared UI reaches through PlatformServices. It
 * reports build info and reuses the player and downloader singletons from AndroidGraph. It opens
 * the system share sheet, and it runs alert polls through the application's AlertPoller. The alert
 * cadence text is chosen once, when the object is built.
 */
package co.bridador.streams

import android.content.Context
import android.content.Intent

import co.bridador.streams.data.AppUpdater
import co.bridador.streams.download.VideoDownloader
import co.bridador.streams.platform.PlatformServices
import co.bridador.streams.platform.SelfUpdater
import co.bridador.streams.playback.PlayerHost
import co.bridador.streams.push.PushRegistration

/** Wires the shared UI to the Android bits (share sheet, updater, alert poller, player and downloader). */
class AndroidPlatform(private val context: Context) : PlatformServices {
    override val osName = "Android"
    override val appVersionName = BuildConfig.VERSION_NAME
    override val appVersionCode = BuildConfig.VERSION_CODE
    override val updater: SelfUpdater = AppUpdater(context)
    override val showSupportLinks = true
    // The player + downloader are process-wide singletons held by AndroidGraph.
    override val player: PlayerHost = AndroidGraph.player
    override val downloads: VideoDownloader = AndroidGraph.downloads
    /**
     * This is evaluated once at construction. If push availability changes later, the text stays
     * stale until a new AndroidPlatform is created. The cast requires the application class to be
     * SleeplessApp.
     */
    override val alertCadence: String = if (PushRegistration.available(context.applicationContext as SleeplessApp))
        "Instant. Pick which kinds (Live, New videos, Comments, Activity) in the system notification settings."
    else
        "Checked about every 15 minutes and when you open the app"

    override fun share(text: String) {
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Wrapping the intent in a chooser shows the picker every time, even when the user has a
        // default share target.
        context.startActivity(Intent.createChooser(i, "Share"))
    }

    /**
     * This suspends until the poll finishes. It relies on SleeplessApp.onCreate having already set
     * the lateinit alerts.
     */
    override suspend fun pollAlerts() {
        (context.applicationContext as SleeplessApp).alerts.poll()
    }
}
