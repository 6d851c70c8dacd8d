package co.bridador.streams.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlinx.serialization.builtins.ListSerializer

internal fun MutablePreferences.setLocalBlocks(list: List<LocalBlock>, store: SessionStore) {
    // An empty list deletes the key instead of storing an empty array.
    if (list.isEmpty()) this.remove(store.LOCAL_BLOCKS)
    else this[store.LOCAL_BLOCKS] = ApiClient.json.encodeToString(ListSerializer(LocalBlock.serializer()), list)
}
