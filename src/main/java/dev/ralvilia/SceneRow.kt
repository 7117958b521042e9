package dev.ralvilia

import androidx.room.Entity
import androidx.room.PrimaryKey
import dev.ralvilia.data.BackupCodec
import dev.ralvilia.data.Scene

/** A stored [Scene], kept as its encoded payload. */
@Entity(tableName = "scenes")
data class SceneRow(
    @PrimaryKey val id: String,
    val name: String,
    val favorite: Boolean,
    /** The whole [Scene] as encoded by [BackupCodec.encodeScene]. */
    val payload: String,
) {
    /**
     * Decodes the full payload on every call.
     */
    fun scene(): Scene = BackupCodec.decodeScene(payload)

    companion object {
        // Copies name and favorite into columns so queries can sort without decoding payload.
        fun from(scene: Scene): SceneRow =
            SceneRow(scene.id, scene.name, scene.favorite, BackupCodec.encodeScene(scene))
    }
}
