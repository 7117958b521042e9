package dev.ralvilia.data

import dev.ralvilia.ir.RemoteProfile
import kotlinx.serialization.Serializable

/**
 * The saved state written to a backup: [RemoteProfile]s, [Scene]s and [ComputerBackup]s, plus the
 * settings the user chose. Every field has a default so older files still load.
 */
@Serializable
data class Backup(
    val version: Int = 1,
    val remotes: List<RemoteProfile> = emptyList(),
    val scenes: List<Scene> = emptyList(),
    val computers: List<ComputerBackup> = emptyList(),
    val settings: SettingsBackup = SettingsBackup(),
)
