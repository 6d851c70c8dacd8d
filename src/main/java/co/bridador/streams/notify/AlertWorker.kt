package co.bridador.streams.notify

import android.content.Context

import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import co.bridador.streams.SleeplessApp

import java.util.concurrent.TimeUnit

/**
 * Periodic background [CoroutineWorker] that runs the app's alert poll. Scheduled as
 * best-effort periodic work; the OS decides when it actually runs.
 */
class AlertWorker(
  context: Context,
  params: WorkerParameters,
) : CoroutineWorker(context, params) {

  /**
   * This assumes the application class is SleeplessApp; any other class makes the cast throw.
   */
  override suspend fun doWork(): Result {
    (applicationContext as SleeplessApp).alerts.poll()
    // Reports success after every completed poll; the next periodic run simply polls again.
    return Result.success()
  }

  companion object {
    /**
     * schedule and cancel must use the same unique name, or cancel will not find the work.
     */
    private const val WORK = "sleepless-alerts"

    /** ~15 min is WorkManager's floor for periodic work; the OS decides the real cadence.
     *  Runs only with a network connection. */
    fun schedule(context: Context) {
      // WorkManager raises any shorter interval to 15 minutes, so this is already the shortest
      // allowed cadence.
      val request = PeriodicWorkRequestBuilder<AlertWorker>(15, TimeUnit.MINUTES)
        .setConstraints(
          Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
        )
        .build()
      // With KEEP, calling schedule again leaves an existing schedule as it is and does not
      // restart its interval.
      workManager(context)
        .enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** Cancels the scheduled periodic work. */
    fun cancel(context: Context) {
      workManager(context).cancelUniqueWork(WORK)
    }

    /**
     * androidx.startup's provider sets WorkManager up before the app starts. A host that installs
     * no content providers (Robolectric) leaves that to the first schedule or cancel.
     */
    private fun workManager(context: Context): WorkManager {
      if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
      return WorkManager.getInstance(context)
    }
  }
}
