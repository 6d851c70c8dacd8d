/*
 * Exposes the saved Wi-Fi-only download setting as a flow of booleans read from preferences
 * snapshots.
 */
package co.bridador.streams.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DownloadWifiOnlyFlow(
    private val flow: Flow<Preferences>,
    private val store: SessionStore,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // When nothing is stored, the setting reads as true.
        flow.collect { prefs -> collector.emit(prefs[store.DOWNLOAD_WIFI_ONLY] ?: true) }
    }
}
