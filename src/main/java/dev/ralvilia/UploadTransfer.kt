/*
 * Uploads a local file through the auth's client, forwarding progress and returning the client's
 * result.
 */
package dev.ralvilia

import dev.ralvilia.net.SavedAuth
import java.io.File

internal suspend fun FileTransferViewModel.uploadTransfer(
    auth: SavedAuth,
    file: File,
    task: FileTransferViewModel.Task,
    progress: (Long, Long) -> Unit,
): String {
    return client(auth).upload(
        file,
        (task as FileTransferViewModel.Task.Upload).name,
        task.id,
        progress,
    )
}
