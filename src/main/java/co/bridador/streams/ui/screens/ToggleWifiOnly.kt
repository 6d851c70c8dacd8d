package co.bridador.streams.ui.screens

import androidx.compose.runtime.State
import co.bridador.streams.data.repo.SleeplessRepository
import kotlinx.coroutines.CoroutineScope

// Stores the inverse of the current Wi-Fi-only setting.
internal fun toggleWifiOnly(repo: SleeplessRepository, wifiOnly: State<Boolean>): suspend CoroutineScope.() -> Unit = {
    repo.setDownloadWifiOnly(!wifiOnly.value)
}
