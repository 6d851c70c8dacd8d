package co.bridador.streams.ui.screens

import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the value the same way setDownloadQuality does, unchecked.
 */
internal fun setDownloadQualityAgain(repo: SleeplessRepository, value: Int): suspend CoroutineScope.() -> Unit = {
    repo.setDownloadQuality(value)
}
