package co.bridador.streams.download

import android.app.Notification
import android.app.PendingIntent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler
import co.bridador.streams.AndroidGraph

/**
 * The Media3 download service: hosts the [AndroidGraph.downloads] DownloadManager and
 * schedules requirement-gated work via the platform Scheduler.
 * The manager itself lives in the graph, not here, so it outlives any Service instance.
 */
@UnstableApi
class StreamsDownloadService : DownloadService(
    FOREGROUND_ID,
    1000L,
    null, // the channel is created by ensureChannel, not by DownloadService
    0,
    0,
) {
    /**
     * The manager comes from the graph, so every service instance drives the same downloads.
     */
    override fun getDownloadManager(): DownloadManager = AndroidGraph.downloads.manager

    /**
     * JOB_ID keys the scheduled job for requirement-gated restarts. It must stay distinct from
     * other job IDs in the app.
     */
    override fun getScheduler(): Scheduler = PlatformScheduler(this, JOB_ID)

    private val notifications by lazy { DownloadNotificationHelper(this, CHANNEL_ID) }

    // Create the channel before the service posts its first notification.
    override fun onCreate() {
        ensureChannel()
        super.onCreate()
    }

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int,
    ): Notification {
        // Tapping the system notification opens the app.
        val openApp = packageManager.getLaunchIntentForPackage(packageName)
            ?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
        // The notification is posted on CHANNEL_ID, so the channel must already exist. No message
        // text is passed.
        return notifications.buildProgressNotification(
            this,
            android.R.drawable.stat_sys_download,
            openApp,
            null,
            downloads,
            notMetRequirements,
        )
    }

    /** Creates the notification channel up front so its name and importance are ours. */
    private fun ensureChannel() {
        // Re-creating an existing channel is allowed on Android. It updates name and description
        // but cannot change importance after creation.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Downloads")
                .setDescription("Progress of videos downloading for offline viewing")
                .build(),
        )
    }

    companion object {
        /**
         * Non-zero, so DownloadService runs in the foreground with its progress notification.
         */
        private const val FOREGROUND_ID = 4107
        private const val JOB_ID = 4108
        /**
         * Changing this ID creates a new channel. The old channel and the user's settings for it
         * remain.
         */
        const val CHANNEL_ID = "downloads"
    }
}
