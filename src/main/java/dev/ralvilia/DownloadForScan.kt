/*
 * Downloads a remote file into the target file through the saved auth's client, discarding
 * progress callbacks.
 */
package dev.ralvilia

import dev.ralvilia.net.RemoteFile
import dev.ralvilia.net.SavedAuth
import java.io.File

suspend fun FileTransferViewModel.downloadForScan(
    saved: SavedAuth,
    file: RemoteFile,
    target: File,
): String = client(saved).download(file, target) { _, _ -> }
