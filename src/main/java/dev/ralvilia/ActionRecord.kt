/*
 * Room entity storing one row per recorded action in the actions table.
 */
package dev.ralvilia

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at 0 lets Room generate the key on insert.
 */
@Entity(tableName = "actions")
data class ActionRecord(@PrimaryKey(autoGenerate = true) val id: Long = 0, val type: String, val target: String, val timestamp: Long, val result: String)
