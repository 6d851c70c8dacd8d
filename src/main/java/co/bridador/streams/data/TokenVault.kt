package co.bridador.streams.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Holds the session token in its own store, apart from the settings. [migrate] moves a token an
 * older install kept in the settings store ([legacy]) into the vault.
 */
class TokenVault(
    private val store: DataStore<Preferences>,
    private val legacy: DataStore<Preferences>,
) {
    private val TOKEN = stringPreferencesKey("token")

    val token: Flow<String?> = store.data.map { it[TOKEN] }

    suspend fun save(token: String) {
        store.edit { it[TOKEN] = token }
    }

    suspend fun clear() {
        store.edit { it.remove(TOKEN) }
    }

    /** A legacy token is copied over only when the vault holds none, then dropped from the old store. */
    suspend fun migrate() {
        val old = legacy.data.first()[TOKEN] ?: return
        if (token.first().isNullOrBlank()) save(old)
        legacy.edit { it.remove(TOKEN) }
    }
}
