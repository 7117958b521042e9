/*
 * Downloads a remote file into the given temporary file through the saved auth's client, ignoring
 * progress.
 */
package dev.ralvilia

import dev.ralvilia.net.RemoteFile
import dev.ralvilia.net.SavedAuth
import java.io.File

suspend fun FileTransferViewModel.downloadForPreview(
    saved: SavedAuth,
    file: RemoteFile,
    temporary: File,
): String = client(saved).download(file, temporary) { _, _ -> }
