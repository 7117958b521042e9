package dev.ralvilia.net

import kotlinx.serialization.Serializable

/** A remote file entry: its id, name and size. */
@Serializable
data class RemoteFile(val id: String, val name: String, val size: Long)
