package co.bridador.streams.ui.screens

import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the value without checks; no range is enforced here.
 */
internal fun setDownloadQuality(repo: SleeplessRepository, value: Int): suspend CoroutineScope.() -> Unit = {
    repo.setDownloadQuality(value)
}
