/*
 * Represents one saved computer, stored in the computers table and keyed by its String id.
 */
package dev.ralvilia

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "computers")
data class ComputerRow(
    @PrimaryKey val id: String,
    val name: String,
    val address: String,
    val port: Int,
    val macs: String,
    val lastUsed: Long,
)
