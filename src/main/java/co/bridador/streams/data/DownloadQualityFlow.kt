/*
 * Exposes the saved download quality as a flow of integers read from preferences snapshots.
 */
package co.bridador.streams.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DownloadQualityFlow(
    private val flow: Flow<Preferences>,
    private val store: SessionStore,
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        // An unset quality reads as 0.
        flow.collect { prefs -> collector.emit(prefs[store.DOWNLOAD_QUALITY] ?: 0) }
    }
}
