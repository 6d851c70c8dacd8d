/*
 * Stores the push token in preferences, or removes its key when the token is null.
 */
package co.bridador.streams.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPushToken(token: String?, store: SessionStore) {
    if (token == null) this.remove(store.PUSH_TOKEN)
    else this[store.PUSH_TOKEN] = token
}
