/*
 * Keeps the saved Wi-Fi TVs as one encoded string, plus a selected id, in a Preferences DataStore.
 * Reads go through the devices and selectedId flows, and list and find take the first value those
 * flows emit. Each write runs inside one edit call that decodes the current list, changes it and
 * re-encodes it, so the read and the write happen together. save selects the device when nothing
 * is selected yet, and remove moves the selection to the first remaining device.
 */
package dev.ralvilia

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.ralvilia.tv.WifiTvCodec
import dev.ralvilia.tv.WifiTvDevice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// DataStore for the saved Wi-Fi TVs, declared once at the file top level since only one DataStore
// may wrap a given file.
private val Context.wifiTvPreferences: DataStore<Preferences> by preferencesDataStore(name = "wifi_tv")

/**
 * Persistence for configured Wi-Fi Smart TV devices.
 */
class WifiTvStore(private val store: DataStore<Preferences>) {
    constructor(context: Context) : this(context.applicationContext.wifiTvPreferences)

    private val devicesKey = stringPreferencesKey("devices_json")
    private val selectedIdKey = stringPreferencesKey("selected_id")

    val devices: Flow<List<WifiTvDevice>> = store.data.map { prefs ->
        decodeSafely(prefs[devicesKey])
    }

    // A blank stored id reads as null, the same as a missing key.
    val selectedId: Flow<String?> = store.data.map { prefs ->
        prefs[selectedIdKey]?.takeIf { it.isNotBlank() }
    }

    suspend fun list(): List<WifiTvDevice> = devices.first()

    suspend fun find(id: String): WifiTvDevice? = list().firstOrNull { it.id == id }

    suspend fun save(device: WifiTvDevice) {
        require(isAllowedTvHttpHost(device.host, true)) {
            "Smart TV host must be a local LAN IPv4 address: ${device.host}"
        }
        store.edit { prefs ->
            val current = decodeSafely(prefs[devicesKey])
            // If the id is already stored, the entry is replaced in place and keeps its position:
            // [A, B] saved with a new B gives [A, B']. Otherwise the device is appended.
            val idx = current.indexOfFirst { it.id == device.id }
            val next = if (idx >= 0) {
                current.toMutableList().also { it[idx] = device }
            } else {
                current + device
            }
            prefs[devicesKey] = WifiTvCodec.encodeList(next)
            // Select this device when nothing is selected yet.
            if (prefs[selectedIdKey].isNullOrBlank()) {
                prefs[selectedIdKey] = device.id
            }
        }
    }

    suspend fun remove(id: String) {
        store.edit { prefs ->
            val current = decodeSafely(prefs[devicesKey])
            val next = current.filterNot { it.id == id }
            prefs[devicesKey] = WifiTvCodec.encodeList(next)
            // Example: with [A, B, C] and B selected, removing B leaves [A, C] and selects A.
            // Removing the last device removes the selection key.
            if (prefs[selectedIdKey] == id) {
                val fallback = next.firstOrNull()?.id
                if (fallback == null) prefs.remove(selectedIdKey) else prefs[selectedIdKey] = fallback
            }
        }
    }

    /** Empty or null clears the current selection. */
    suspend fun select(id: String?) {
        store.edit { prefs ->
            val trimmed = id?.trim().orEmpty()
            // Surrounding spaces are trimmed before storing, so "  " clears the selection just
            // like null.
            if (trimmed.isEmpty()) prefs.remove(selectedIdKey) else prefs[selectedIdKey] = trimmed
        }
    }

    suspend fun clear() {
        store.edit { prefs ->
            prefs.remove(devicesKey)
            prefs.remove(selectedIdKey)
        }
    }

    // A missing key is decoded from an empty string, and any exception from decoding yields an
    // empty list. A later save then writes a list that holds only the new device.
    private fun decodeSafely(raw: String?): List<WifiTvDevice> =
        runCatching { WifiTvCodec.decodeList(raw.orEmpty()) }.getOrDefault(emptyList())
}
