package co.bridador.streams.push

import android.util.Log
import co.bridador.streams.SleeplessApp
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * Registers the device for Sleepless Stream alerts using a Firebase Cloud Messaging
 * registration token. Optional by design: if the app was built without Firebase
 * configuration, [available] is false, FirebaseMessaging is never touched,
 * and Sleepless Stream falls back to the poller alone.
 */
object PushRegistration {

    private const val TAG = "StreamsPush"

    /**
     * True only when this build carries Firebase (some FirebaseApp exists). FirebaseInitProvider
     * makes the app from the build's options before the app starts; a host that installs no
     * content providers (Robolectric) has it made here, and a build without options gets none.
     */
    fun available(app: SleeplessApp): Boolean = try {
        FirebaseApp.getApps(app).isNotEmpty() || FirebaseApp.initializeApp(app) != null
    } catch (t: Throwable) {
        false
    }

    /** Start keeping the backend registration aligned with auth + the alerts toggle. */
    fun start(app: SleeplessApp) {
        if (!available(app)) {
            Log.i(TAG, "Firebase not configured in this build: push off, poller only")
            return
        }
        app.appScope.launch {
            // Only changes between active and inactive reach collect, so repeated emissions with
            // the same outcome never re-register or re-unregister.
            combine(app.session.token, app.session.alertsEnabled) { token, alerts ->
                !token.isNullOrBlank() && alerts
            }
                .distinctUntilChanged()
                .collect { active ->
                    if (active) register(app, known = null) else unregister(app)
                }
        }
    }

    /** Handles a rotated token: re-registers it when signed in and alerts are on. */
    fun onNewToken(app: SleeplessApp, token: String) {
        app.appScope.launch {
            val s = app.session
            // A rotated token is ignored while signed out; the combined flow in start registers a
            // fresh one on the next sign-in.
            if (s.currentToken().isNullOrBlank()) return@launch
            if (s.alertsEnabled.first()) register(app, known = token)
        }
    }

    suspend fun register(app: SleeplessApp, known: String?) {
        val token = known ?: fcmToken() ?: return
        // The token is stored only after the backend accepts it, so unregister has nothing to
        // remove when registration never succeeded.
        runCatching { app.repository.registerPush(token, "android") }
            .onSuccess { app.session.setPushToken(token) }
            .onFailure { e -> Log.w(TAG, "register failed: ${e.message}") }
    }

    suspend fun unregister(app: SleeplessApp) {
        val prev = app.session.pushToken() ?: return
        runCatching { app.repository.unregisterPush(prev) }   // best-effort
        // Cleared even when the backend call fails.
        app.session.setPushToken(null)
    }

    private suspend fun fcmToken(): String? = suspendCancellableCoroutine { cont ->
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (cont.isActive) {
                    cont.resume(if (task.isSuccessful) task.result else {
                        Log.w(TAG, "no FCM token: ${task.exception?.message}")
                        null
                    })
                }
            }
        } catch (t: Throwable) {
            // Any failure here counts as no token, so register returns without calling the
            // backend.
            if (cont.isActive) cont.resume(null)
        }
    }
}
