/*
 * Saves the whole TouchSettings value through TouchPreferences.
 */
package dev.ralvilia

import dev.ralvilia.hid.TouchSettings

internal suspend fun saveTouchSettings(touch: TouchPreferences, value: TouchSettings) { touch.save(value) }
