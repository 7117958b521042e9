package dev.ralvilia

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// DataStore for the saved Wi-Fi TVs, declared once at the file top level since only one DataStore
// may wrap a given file.
private val Context.wifiTvPreferences: DataStore<Preferences> by preferencesDataStore(name = "wifi_tv")
