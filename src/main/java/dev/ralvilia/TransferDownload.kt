/*
 * Downloads the queued record's remote item into the given file through the view model's client
 * for the saved auth, passing the two progress values to the callback.
 */
package dev.ralvilia

import dev.ralvilia.net.SavedAuth
import java.io.File

internal class TransferDownload(
    private val viewModel: FileTransferViewModel,
    private val auth: SavedAuth,
    private val record: QueuedDownload,
    private val file: File,
    private val progress: (Long, Long) -> Unit,
) {
    suspend operator fun invoke(): String =
        viewModel.client(auth).download(record.remote, file, progress)
}
