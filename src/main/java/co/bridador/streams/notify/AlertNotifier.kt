package co.bridador.streams.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import co.bridador.streams.MainActivity
import co.bridador.streams.R
import co.bridador.streams.SleeplessApp
import co.bridador.streams.data.model.NotificationItem
import co.bridador.streams.platform.AndroidAlertChannel

/**
 * OS alert surface.
 *
 * Posts one notification per fresh [NotificationItem], capped at [MAX_INDIVIDUAL]
 * individually-posted items (the newest ones); when more than one item arrives a
 * group summary notification is posted as well. Importance routing goes through
 * per-category channels (see [AlertPolicy.category] / [channelFor]) so users can
 * mute one surface without losing the others.
 */
object AlertNotifier {
    /**
     * The system stores channel ids along with the user's settings, so changing an id creates a
     * separate channel. UPLOADS items and the group summary both post here.
     */
    const val CHANNEL_ID = "alerts" // "New videos" — the default / uploads channel

    /** The Android notification channel a category posts on. */
    fun channelFor(cat: AlertCategory): String = when (cat) {
        AlertCategory.LIVE -> "alerts_live"
        AlertCategory.UPLOADS -> CHANNEL_ID
        AlertCategory.COMMENTS -> "alerts_comments"
        AlertCategory.ACTIVITY -> "alerts_activity"
    }
    const val TAG = "alert"
    /**
     * The summary posts under TAG with id 0. It also uses 0 as its PendingIntent request code.
     */
    private const val SUMMARY_ID = 0
    /** Max individually-posted items per poll. */
    private const val MAX_INDIVIDUAL = 5
    /** Extra carrying the deep-link onto the content Activity's intent. */
    const val EXTRA_LINK = "alert_link"
    /**
     * Distinct action stamped on the content Activity's launch intent so
     * [co.bridador.streams.MainActivity] can tell an alert tap apart from
     * any other intent.
     */
    const val ACTION_OPEN = "co.bridador.streams.OPEN_ALERT"

    /** Creates the per-category "alerts" channels (idempotent). */
    fun createChannel(context: Context) {
        // Channels exist only from API 26. Older versions fall back to the builder priority set in
        // base.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(NotificationManager::class.java)!!
        // Re-creating an existing channel keeps the user's importance choice and only updates its
        // name and description, so this can run on every start.
        listOf(
            Triple(AlertCategory.LIVE, "Live now", NotificationManager.IMPORTANCE_HIGH) to
                "When a channel you follow goes live",
            Triple(AlertCategory.UPLOADS, "New videos", NotificationManager.IMPORTANCE_DEFAULT) to
                "New videos and clips from channels you follow",
            Triple(AlertCategory.COMMENTS, "Comments", NotificationManager.IMPORTANCE_DEFAULT) to
                "Comments on your videos",
            Triple(AlertCategory.ACTIVITY, "Activity", NotificationManager.IMPORTANCE_LOW) to
                "New subscribers, likes and processing updates",
        ).forEach { (t, desc) ->
            mgr.createNotificationChannel(NotificationChannel(channelFor(t.first), t.second, t.third).apply { description = desc })
        }
    }

    /** System-level gates for posting notifications. */
    fun systemAllows(context: Context): Boolean =
        AndroidAlertChannel.systemAllows(context)

    /** One alerts poll, delegated to the application's alerts component. */
    suspend fun poll(context: Context, minIntervalMs: Long = 0) {
        (context.applicationContext as SleeplessApp).alerts.poll(minIntervalMs)
    }

    /**
     * Posts one push payload as a local notification on the [channelFor] channel
     * of [cat], grouped with the other alerts and deep-linked to [link].
     */
    fun postPush(
        context: Context,
        id: Int,
        title: String,
        body: String,
        link: String?,
        cat: AlertCategory,
    ) {
        // The payload id is both the notification id and the request code. A repeated id replaces
        // the earlier notification and its tap intent.
        val b = base(context, cat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openIntent(context, link, id)) // distinct request code per payload id
            .setGroup(GROUP)
        notify(context, id, b)
    }

    private fun post(context: Context, items: List<NotificationItem>) {
        // Items arrive oldest → newest, so this keeps the five newest. For example, with 8 items,
        // 5 are posted and the summary reads "8 new alerts".
        val posted = items.takeLast(MAX_INDIVIDUAL)
        for (n in posted) {
            val cat = AlertPolicy.category(n.message, n.link)
            val b = base(context, cat)
                .setContentTitle(AlertPolicy.title(n.message))
                .setContentText(n.message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(n.message))
                .setContentIntent(openIntent(context, n.link, n.id))
                .setGroup(GROUP)
            notify(context, n.id, b)
        }
        // The summary counts every item, including those not posted individually. A single item
        // gets no summary.
        if (items.size > 1) {
            // The summary always uses the uploads channel, whatever the categories of the grouped
            // items.
            val summary = base(context, AlertCategory.UPLOADS)
                .setContentTitle("${items.size} new alerts")
                .setContentText("From channels you follow")
                .setContentIntent(openIntent(context, null, SUMMARY_ID))
                .setGroup(GROUP)
                .setGroupSummary(true)
            notify(context, SUMMARY_ID, summary)
        }
    }

    /** notify tolerant of revoked permission between the gate check and post. */
    private fun notify(context: Context, id: Int, b: NotificationCompat.Builder) {
        // Every alert shares TAG, so an id collides only with other alerts.
        try {
            NotificationManagerCompat.from(context).notify(TAG, id, b.build())
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS revoked mid-poll; the notification is dropped.
        }
    }

    private const val GROUP = "co.bridador.streams.ALERTS"

    /**
     * LIVE gets high priority to match its high-importance channel on pre-O devices, where
     * priority is what the system uses. OnlyAlertOnce keeps re-posts of the same id silent.
     */
    private fun base(context: Context, cat: AlertCategory) =
        NotificationCompat.Builder(context, channelFor(cat))
            .setSmallIcon(R.drawable.ic_stat_alert)
            .setColor(0xFFC4141F.toInt())
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(if (cat == AlertCategory.LIVE) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)

    /**
     * Tap → open the content Activity with [ACTION_OPEN], carrying the deep-link
     * in [EXTRA_LINK] (empty when there is none).
     */
    private fun openIntent(context: Context, link: String?, requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_OPEN
            // An empty string rather than null, so the extra is always present.
            putExtra(EXTRA_LINK, link ?: "")
            // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity and hands it the new intent
            // instead of stacking another copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // PendingIntents that differ only in extras are treated as the same one. A distinct
        // requestCode keeps each link separate, and UPDATE_CURRENT makes a reused code carry the
        // newest link.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Production sink: bridges the system gate ([systemAllows]) and posting
     * ([post]) to the system shade.
     */
    class Sink(private val context: Context) : AlertSink {
        /**
         * Delegates to the same gate that the public systemAllows uses.
         */
        override suspend fun systemAllows(): Boolean = AlertNotifier.systemAllows(context)

        override fun post(items: List<NotificationItem>) {
            AlertNotifier.post(context, items)
        }
    }
}
