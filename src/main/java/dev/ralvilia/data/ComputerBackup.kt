package dev.ralvilia.data

import kotlinx.serialization.Serializable

/** Saved computer within a versioned backup. */
@Serializable
data class ComputerBackup(
    val id: String,
    val name: String,
    val address: String,
    val port: Int,
    val macs: List<String> = emptyList()
)
