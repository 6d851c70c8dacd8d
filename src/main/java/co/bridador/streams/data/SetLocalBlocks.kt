/*
 * Writes and reads the local block list as one JSON string under a single preferences key.
 */
package co.bridador.streams.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.builtins.ListSerializer

internal fun MutablePreferences.setLocalBlocks(list: List<LocalBlock>, store: SessionStore) {
    // An empty list removes the key instead of storing an empty JSON array, so reading it back
    // still yields an empty list.
    if (list.isEmpty()) this.remove(store.LOCAL_BLOCKS)
    else this[store.LOCAL_BLOCKS] = ApiClient.json.encodeToString(ListSerializer(LocalBlock.serializer()), list)
}

/** The stored local blocks; an absent or unreadable value reads as none. */
internal fun Preferences.localBlocks(store: SessionStore): List<LocalBlock> =
    this[store.LOCAL_BLOCKS]?.let {
        runCatching { ApiClient.json.decodeFromString(ListSerializer(LocalBlock.serializer()), it) }.getOrNull()
    } ?: emptyList()
