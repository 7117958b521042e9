package dev.ralvilia

import android.net.Uri
import dev.ralvilia.net.RemoteFile

/**
 * In-process record of a library download: identity, destination folder, the chosen
 * target file, and whether it has actually finished.
 */
data class QueuedDownload(
    val id: String,
    val remote: RemoteFile,
    val peerId: String,
    val folder: Uri? = null,
    val target: Uri? = null,
    val complete: Boolean = false,
)
