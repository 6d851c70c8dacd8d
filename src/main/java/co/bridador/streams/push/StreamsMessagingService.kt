package co.bridador.streams.push

import co.bridador.streams.SleeplessApp
import co.bridador.streams.notify.AlertCategory
import co.bridador.streams.notify.AlertNotifier
import co.bridador.streams.notify.AlertPolicy

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Receives FCM data messages and posts them as alerts. A message is only shown when a session
 * token exists, alerts are enabled, the system allows notifications and the alert id has not
 * been shown before.
 */
class StreamsMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushRegistration.onNewToken(applicationContext as SleeplessApp, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing or non-numeric id drops the message. The id is also the key for skipping
        // repeats.
        val alertId = data["id"]?.toIntOrNull() ?: return

        val app = applicationContext as SleeplessApp
        // runBlocking keeps this handler from returning until the checks and the post have
        // finished.
        runBlocking {
            val session = app.session

            if (session.currentToken().isNullOrBlank()) return@runBlocking
            if (!session.alertsEnabled.first()) return@runBlocking

            if (!AlertNotifier.systemAllows(app)) return@runBlocking
            // This runs after the other checks, so an alert skipped for no token, alerts off or
            // blocked notifications is not recorded as shown. False means the id was already
            // shown.
            if (!session.markAlertShown(alertId)) return@runBlocking

            // A missing body becomes an empty string.
            val body = data["body"].orEmpty()
            // Server-pushed category when present; else classified from the body and link.
            val cat =
                AlertCategory.fromWire(data["category"]) ?: AlertPolicy.category(body, data["link"])
            AlertNotifier.postPush(
                context = app,
                id = alertId,
                title = data["title"] ?: AlertPolicy.title(body),
                body = body,
                link = data["link"],
                cat = cat,
            )
        }
    }
}
