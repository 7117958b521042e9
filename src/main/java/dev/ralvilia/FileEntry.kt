/*
 * Named entry that may carry a Directory, a RemoteFile, both or neither.
 */
package dev.ralvilia

import dev.ralvilia.net.RemoteFile

internal data class FileEntry(val name: String, val directory: Directory? = null, val file: RemoteFile? = null)
