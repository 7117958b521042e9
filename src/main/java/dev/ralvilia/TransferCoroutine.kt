/*
 * Builds the suspendable job that runs one queued transfer: an upload of a picked document or a
 * download of a remote record. An upload is first copied into a staging file under a size limit
 * and then sent. A download resumes into a partial file, is copied to its destination, and its
 * record is then saved as complete. Network waits switch the task between WAITING_NETWORK and
 * RUNNING, and byte counts go to the task through model.update.
 */
package dev.ralvilia

import android.os.StatFs
import android.provider.OpenableColumns
import dev.ralvilia.net.SavedAuth
import dev.ralvilia.net.TransferSizeExceeded
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

internal typealias TransferCoroutine = suspend () -> Unit

internal fun TransferCoroutine(task: FileTransferViewModel.Task, model: FileTransferViewModel, auth: SavedAuth): TransferCoroutine {
    // Handed to every resumeTransfer call so the task's state can show when it is blocked on the
    // network.
    val waiting: (Boolean) -> Unit = { value ->
        model.update(task.id) { it.copy(state = if (value) TransferState.WAITING_NETWORK else TransferState.RUNNING) }
    }
    val progress: (Long, Long) -> Unit = { progressCount, progressTotal ->
        model.update(task.id) { it.copy(done = progressCount, total = progressTotal) }
    }

    return {
        when (task) {
            is FileTransferViewModel.Task.Upload -> {
                // The limit is fetched before staging so that the local copy can already be
                // bounded by it.
                val limit = model.networks.resumeTransfer(waiting) { TransferLimit(model, auth)() }
                check(model.stage.isDirectory || model.stage.mkdirs())
                val staged = File(model.stage, task.id)
                // An already staged file is reused, so a retried upload skips the copy.
                if (!staged.isFile) {
                    // Copy into a temporary file first and rename it into place only once complete.
                    val temporary = File(model.stage, "${task.id}.preparing")
                    try {
                        // The provider's declared size is optional. Query failures other than
                        // security or cancellation become null, which leaves copyBounded to
                        // enforce the limit.
                        val declaredSize = runCatching {
                            model.resolver.query(task.uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                                val column = it.getColumnIndex(OpenableColumns.SIZE)
                                if (column >= 0 && it.moveToFirst() && !it.isNull(column)) it.getLong(column) else null
                            }
                        }.getOrElse { error ->
                            if (error is SecurityException || error is CancellationException) throw error
                            null
                        }
                        if (declaredSize != null && declaredSize > limit) throw TransferSizeExceeded()
                        if (declaredSize != null && declaredSize > StatFs(model.stage.path).availableBytes) throw PhoneStorageFull()
                        requireNotNull(model.resolver.openInputStream(task.uri)).use { input ->
                            FileOutputStream(temporary).use { output -> model.copyBounded(input, output, limit, model.stage) }
                        }
                        check(temporary.renameTo(staged))
                    } catch (error: Throwable) {
                        temporary.delete()
                        throw error
                    }
                    temporary.delete()
                }
                // This check also covers a staged file kept from an earlier attempt.
                if (staged.length() > limit) throw TransferSizeExceeded()
                model.networks.resumeTransfer(waiting) { model.uploadTransfer(auth, staged, task, progress) }
                // The staged file is deleted only after the upload returns, so a failed upload
                // keeps it for the next attempt.
                staged.delete()
            }

            is FileTransferViewModel.Task.Download -> {
                val record = task.record
                val partial = model.queue.partial(record.id)
                // For example, 700 partial bytes of a 1000-byte record give 700 resumed and 300
                // required. A partial file longer than the remote size is clamped, so required is
                // never negative.
                val resumed = partial.length().coerceIn(0, record.remote.size)
                val required = record.remote.size - resumed
                if (required > StatFs(requireNotNull(partial.parent)).availableBytes) throw PhoneStorageFull()
                model.networks.resumeTransfer(waiting) { TransferDownload(model, auth, record, partial, progress)() }
                val destination = record.target ?: model.createTarget(task)
                // The "wt" mode truncates the destination, so no older, longer content survives
                // the copy.
                partial.inputStream().use { input ->
                    requireNotNull(model.resolver.openOutputStream(destination, "wt")).use { output -> model.copyBounded(input, output) }
                }
                // The record is saved as complete before the partial file is deleted.
                val completed = task.record.copy(complete = true)
                model.queue.save(completed)
                task.record = completed
                partial.delete()
            }
        }
    }
}
