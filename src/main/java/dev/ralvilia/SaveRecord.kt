/*
 * Persists one queued download record through the view model's queue.
 */
package dev.ralvilia

suspend fun FileTransferViewModel.saveRecord(record: QueuedDownload) {
    queue.save(record)
}
