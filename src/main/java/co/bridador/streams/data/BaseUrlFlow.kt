/*
 * Exposes the saved base URL as a flow read from preferences snapshots.
 */
package co.bridador.streams.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BaseUrlFlow(
    private val flow: Flow<Preferences>,
    private val store: SessionStore,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Emits once per upstream snapshot, even if the URL itself is unchanged.
        flow.collect { prefs ->
            collector.emit(prefs[store.BASE] ?: store.defaultBaseUrl)
        }
    }
}
