/*
 * Serializable snapshot of three input settings; any field absent from decoded data takes these
 * defaults.
 */
package dev.ralvilia.data

import kotlinx.serialization.Serializable

@Serializable
data class SettingsBackup(
    val sensitivity: Float = 1f,
    val naturalScroll: Boolean = true,
    val leftHanded: Boolean = false,
)
