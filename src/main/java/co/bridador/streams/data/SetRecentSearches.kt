/*
 * Keeps recent search strings as one JSON array string under a single preferences key, written and
 * read through the shared ApiClient JSON instance.
 */
package co.bridador.streams.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

internal fun MutablePreferences.setRecentSearches(list: List<String>, store: SessionStore) {
    // An empty list clears the key, so absent and empty both read back as an empty list.
    if (list.isEmpty()) this.remove(store.RECENT_SEARCHES)
    else this[store.RECENT_SEARCHES] = ApiClient.json.encodeToString(ListSerializer(String.serializer()), list)
}

/** The stored recent searches; an absent or unreadable value reads as none. */
internal fun Preferences.recentSearches(store: SessionStore): List<String> =
    this[store.RECENT_SEARCHES]?.let {
        runCatching { ApiClient.json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull()
    } ?: emptyList()
