/*
 * Keeps app settings and session state in a Preferences DataStore, while the auth token lives in a
 * TokenVault. Each setting is a Flow that substitutes a default when its key is absent. One-shot
 * reads take the first snapshot of a Flow. Each setter changes its keys inside one store.edit, so
 * those changes land together. cachedToken mirrors the vault for non-suspending readers and
 * changes only through currentToken, save and clear.
 */
package co.bridador.streams.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import co.bridador.streams.notify.AlertDedupe
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SessionStore(
    private val store: DataStore<Preferences>,
    private val vault: TokenVault,
    internal val defaultBaseUrl: String,
) {
    /**
     * These key names are the persisted identity of each value, so renaming one orphans the stored
     * data. The internal keys are also read by the extension functions that serialize blocks and
     * searches.
     */
    internal val BASE = stringPreferencesKey("base_url")
    internal val AUTOPLAY = booleanPreferencesKey("autoplay")
    internal val DATA_SAVER = booleanPreferencesKey("data_saver")
    internal val PIP_ON_LEAVE = booleanPreferencesKey("pip_on_leave")
    internal val ALERTS = booleanPreferencesKey("alerts_enabled")
    private val ALERTS_MARK = intPreferencesKey("alerts_last_seen_id")
    internal val LOCAL_BLOCKS = stringPreferencesKey("local_blocks")
    private val TERMS_LOCAL = stringPreferencesKey("terms_accepted_local")
    internal val RECENT_SEARCHES = stringPreferencesKey("recent_searches")
    internal val CAPTIONS_ON = booleanPreferencesKey("captions_on")
    internal val CAPTIONS_LANG = stringPreferencesKey("captions_lang")
    internal val PUSH_TOKEN = stringPreferencesKey("push_token")
    private val SHOWN_IDS = stringPreferencesKey("alerts_shown_ids")
    internal val DOWNLOAD_QUALITY = intPreferencesKey("download_quality")
    internal val DOWNLOAD_WIFI_ONLY = booleanPreferencesKey("download_wifi_only")

    /**
     * Volatile so a value written on one thread is seen by readers on others. It is not updated
     * when vault.token emits on its own.
     */
    @Volatile
    var cachedToken: String? = null
        private set

    val token: Flow<String?> = vault.token
    /**
     * On a fresh install, or after nothing was stored, this emits defaultBaseUrl.
     */
    val baseUrl: Flow<String> = store.data.map { it[BASE] ?: defaultBaseUrl }
    val autoplay: Flow<Boolean> = store.data.map { it[AUTOPLAY] ?: true }
    val dataSaver: Flow<Boolean> = store.data.map { it[DATA_SAVER] ?: false }
    val pipOnLeave: Flow<Boolean> = store.data.map { it[PIP_ON_LEAVE] ?: false }
    val alertsEnabled: Flow<Boolean> = store.data.map { it[ALERTS] ?: false }
    /**
     * Passes this store so the parsing extension can use the internal keys.
     */
    val localBlocks: Flow<List<LocalBlock>> = store.data.map { it.localBlocks(this) }
    val recentSearches: Flow<List<String>> = store.data.map { it.recentSearches(this) }
    val captionsOn: Flow<Boolean> = store.data.map { it[CAPTIONS_ON] ?: false }
    val captionsLang: Flow<String> = store.data.map { it[CAPTIONS_LANG] ?: "en" }
    val downloadQuality: Flow<Int> = store.data.map { it[DOWNLOAD_QUALITY] ?: 480 }
    val downloadWifiOnly: Flow<Boolean> = store.data.map { it[DOWNLOAD_WIFI_ONLY] ?: true }

    suspend fun setAlertsEnabled(v: Boolean) {
        store.edit {
            it[ALERTS] = v
            // Afterwards alertsMark returns null until setAlertsMark runs again. Disabling keeps
            // the stored mark.
            if (v) it.remove(ALERTS_MARK)   // start from a fresh baseline when enabled
        }
    }

    /** Newest alert id already delivered; null when never set. */
    suspend fun alertsMark() = store.data.first()[ALERTS_MARK]
    suspend fun setAlertsMark(id: Int) {
        store.edit { it[ALERTS_MARK] = id }
    }

    /** Push token stored for this device; null when unset. */
    suspend fun pushToken() = store.data.first()[PUSH_TOKEN]
    suspend fun setPushToken(v: String?) {
        store.edit {
            if (v == null) it.remove(PUSH_TOKEN) else it[PUSH_TOKEN] = v
        }
    }

    /** Alert ids already shown as a notification. */
    suspend fun shownAlertIds() =
        AlertDedupe.parse(store.data.first()[SHOWN_IDS])

    /** Record id as shown; returns false when it was already shown. */
    suspend fun markAlertShown(id: Int): Boolean {
        // The check and the write share one edit, so two concurrent calls for the same id cannot
        // both return true. For example, with shown ids {3, 7}, id 7 returns false without
        // writing, and id 9 stores remember(cur, 9) and returns true.
        var fresh = false
        store.edit { prefs ->
            val cur = AlertDedupe.parse(prefs[SHOWN_IDS])
            fresh = id !in cur
            if (fresh) prefs[SHOWN_IDS] = AlertDedupe.remember(cur, id)
        }
        return fresh
    }
    suspend fun setLocalBlocks(list: List<LocalBlock>) {
        store.edit { it.setLocalBlocks(list, this) }
    }
    suspend fun termsAcceptedLocally() = store.data.first()[TERMS_LOCAL]
    suspend fun setTermsAcceptedLocally(version: String) {
        store.edit { it[TERMS_LOCAL] = version }
    }
    suspend fun setRecentSearches(list: List<String>) {
        store.edit { it.setRecentSearches(list, this) }
    }
    suspend fun setCaptions(on: Boolean, lang: String?) {
        store.edit {
            it[CAPTIONS_ON] = on
            // A null lang keeps the earlier language, and captionsLang falls back to "en" if none
            // was ever set.
            if (lang != null) it[CAPTIONS_LANG] = lang
        }
    }

    /** Download rendition height. */
    suspend fun setDownloadQuality(v: Int) {
        store.edit { it[DOWNLOAD_QUALITY] = v }
    }
    /** true: download only on Wi-Fi. */
    suspend fun setDownloadWifiOnly(v: Boolean) {
        store.edit { it[DOWNLOAD_WIFI_ONLY] = v }
    }

    suspend fun setAutoplay(v: Boolean) {
        store.edit { it[AUTOPLAY] = v }
    }
    suspend fun setDataSaver(v: Boolean) {
        store.edit { it[DATA_SAVER] = v }
    }
    suspend fun setPipOnLeave(v: Boolean) {
        store.edit { it[PIP_ON_LEAVE] = v }
    }

    /**
     * Reads the vault once and refreshes cachedToken as a side effect.
     */
    suspend fun currentToken(): String? = token.first().also { cachedToken = it }
    suspend fun currentBaseUrl(): String = baseUrl.first()

    suspend fun save(token: String) {
        // The vault is written first, so if save throws, cachedToken keeps its old value.
        vault.save(token)
        cachedToken = token
    }

    suspend fun setBaseUrl(url: String) {
        store.edit {
            // trimEnd strips every trailing slash before one is added back, so "x/y//" and "x/y"
            // both become "x/y/".
            it[BASE] = url.trimEnd('/') + "/"
        }
    }

    suspend fun clear() {
        // Only the token, the alerts mark and the cache are reset. Shown ids, the push token, the
        // base URL and the other settings survive.
        vault.clear()
        store.edit {
            it.remove(ALERTS_MARK)
        }
        cachedToken = null
    }
}
