/*
 * Restores queued downloads, pairing each with its bytes already on disk.
 */
package dev.ralvilia

suspend fun FileTransferViewModel.loadRestoredDownloads(): List<Pair<QueuedDownload, Long>> =
    queue.load().map { download ->
        val file = queue.partial(download.id)
        if (download.complete) file.delete()
        // A completed entry's file was just deleted, so its length reads 0.
        download to file.length().coerceAtMost(download.remote.size)
    }
