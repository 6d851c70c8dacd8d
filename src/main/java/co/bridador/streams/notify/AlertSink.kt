package co.bridador.streams.notify

import co.bridador.streams.data.model.NotificationItem

/**
 * The Android surface used for alerts: the notification gate and posting.
 * The real implementation delegates to [AlertNotifier] (see [AlertNotifier.Sink]).
 */
interface AlertSink {
    /** System-level gates for posting notifications. */
    suspend fun systemAllows(): Boolean

    /**
     * Items come oldest → newest. The notifier posts only the newest five individually.
     */
    fun post(items: List<NotificationItem>)
}
