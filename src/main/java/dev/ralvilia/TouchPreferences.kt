/*
 * Keeps trackpad settings in a Preferences DataStore named touch and reads them back as a Flow of
 * TouchSettings, filling in defaults for any unsaved key.
 */
package dev.ralvilia

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.ralvilia.hid.TouchSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate, so every TouchPreferences shares one DataStore for the file.
 */
private val Context.touchPreferences by preferencesDataStore(name = "touch")

/** Stores the trackpad settings: sensitivity, scroll direction and handedness. */
class TouchPreferences(context: Context) {
    // The application context keeps the store from being tied to an activity.
    private val store = context.applicationContext.touchPreferences
    private val sensitivity = floatPreferencesKey("sensitivity")
    private val natural = booleanPreferencesKey("natural")
    private val leftHanded = booleanPreferencesKey("left_handed")

    // Until something is saved, the defaults are sensitivity 1, natural scroll and right-handed.
    val settings: Flow<TouchSettings> = store.data.map { values ->
        TouchSettings(
            sensitivity = values[sensitivity] ?: 1f,
            naturalScroll = values[natural] ?: true,
            leftHanded = values[leftHanded] ?: false
        )
    }

    suspend fun save(value: TouchSettings) {
        // All three keys are written in one edit, and sensitivity is clamped, so 5 is stored as 4
        // and 0.1 as 0.2.
        store.edit { values ->
            values[sensitivity] = value.sensitivity.coerceIn(0.2f, 4f)
            values[natural] = value.naturalScroll
            values[leftHanded] = value.leftHanded
        }
    }
}
