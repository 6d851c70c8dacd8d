package co.bridador.streams.ui.screens

import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Stores the given value directly, unlike toggleWifiOnly, which inverts current state.
 */
internal fun setWifiOnly(repo: SleeplessRepository, value: Boolean): suspend CoroutineScope.() -> Unit = {
    repo.setDownloadWifiOnly(value)
}
