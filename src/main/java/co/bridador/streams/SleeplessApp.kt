package co.bridador.streams

import android.app.Application
import android.content.Context

import co.bridador.streams.data.SessionStore
import co.bridador.streams.data.repo.SleeplessRepository
import co.bridador.streams.notify.AlertNotifier
import co.bridador.streams.notify.AlertPoller
import co.bridador.streams.notify.AlertWorker
import co.bridador.streams.push.PushRegistration

import coil3.ImageLoader
import coil3.SingletonImageLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

class SleeplessApp : Application(), SingletonImageLoader.Factory {

    companion object {
        /** The single wired-up app (set in [onCreate]). */
        lateinit var instance: SleeplessApp
            private set
        /** The shared repository. */
        val repo: SleeplessRepository get() = instance.repository
    }

    val session: SessionStore get() = AndroidGraph.session

    val repository: SleeplessRepository get() = AndroidGraph.repository

    lateinit var alerts: AlertPoller
        private set

    // App-lifetime coroutine work; a SupervisorJob keeps one failing child from cancelling the others.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Set first, because the companion's repo getter reads instance and throws until this
        // assignment runs.
        instance = this
        // Must run before session or repository are read below, since both getters delegate to
        // AndroidGraph.
        AndroidGraph.init(this, "https://stream.host.example")

        alerts = AlertPoller(session, repository, AlertNotifier.Sink(this))

        // Run the vault migration; failures are ignored.
        appScope.launch { runCatching { AndroidGraph.vault.migrate() } }

        // The channel exists before the worker can be scheduled below, so its notifications have a
        // channel to post to.
        AlertNotifier.createChannel(this)
        PushRegistration.start(this)
        // Run the background checker only while signed in with alerts on; cancel it the moment either flips off.
        appScope.launch {
            // combine waits until both flows have emitted once. A blank token counts as signed
            // out. distinctUntilChanged keeps a token refresh with alerts still on from
            // rescheduling the worker.
            session.token.combine(session.alertsEnabled) { tok, enabled -> !tok.isNullOrBlank() && enabled }
                .distinctUntilChanged()
                .collect { active -> if (active) AlertWorker.schedule(this@SleeplessApp) else AlertWorker.cancel(this@SleeplessApp) }
        }
    }

    // Coil's singleton image loader comes from AndroidGraph.
    override fun newImageLoader(context: Context): ImageLoader = AndroidGraph.imageLoader(context)
}
