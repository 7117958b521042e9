/*
 * Removes each given id from the download queue, one at a time.
 */
package dev.ralvilia

suspend fun FileTransferViewModel.removeQueueEntries(ids: Set<String>) {
    ids.forEach { id -> queue.remove(id) }
}
