/*
 * Tracks file transfers with a computer as one observable list of rows and runs the queued ones
 * one at a time on a single worker job. Downloads restored from a persisted queue are loaded
 * first, and every enqueue path awaits that restore before adding rows, so new rows follow
 * restored ones. Each unfinished transfer has an entry in tasks under the same id as its row, and
 * the worker looks it up there. The worker marks rows RUNNING, then COMPLETE, PAUSED or FAILED.
 * Storage failures are reported through queueError rather than thrown. Scan import is separate: it
 * downloads images straight into a private cache and never appears in the transfer list.
 */
package dev.ralvilia

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.StatFs
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.ralvilia.net.NetworkChanges
import dev.ralvilia.net.RemoteFile
import dev.ralvilia.net.SavedAuth
import dev.ralvilia.net.TransferClient
import dev.ralvilia.net.TransferRejected
import dev.ralvilia.net.TransferSizeExceeded
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 32 MiB, which is 33,554,432 bytes, the upper bound for a single scan image.
 */
private const val MAX_SCAN_IMAGE_BYTES = 32L * 1024 * 1024

/**
 * 128 MiB, the upper bound for the combined size of one scan import.
 */
private const val MAX_SCAN_IMPORT_BYTES = 128L * 1024 * 1024
/**
 * Caps both a scan import, which is rejected above this count, and a batch download, which is cut
 * to this count.
 */
const val MAX_BATCH_DOWNLOADS = 30

// Only non-empty images no larger than MAX_SCAN_IMAGE_BYTES can be imported as scans.
fun canImportScanImage(file: RemoteFile): Boolean =
    file.size in 1..MAX_SCAN_IMAGE_BYTES && fileMimeType(file.name).startsWith("image/")

/**
 * Copy buffer of 65,536 bytes, so each read in copyBounded returns at most this many bytes.
 */
private const val BUF = 64 * 1024

@Suppress("TooManyFunctions")
class FileTransferViewModel(
    context: Context,
    internal val networks: NetworkChanges,
    internal val auth: suspend (String?) -> SavedAuth?,
) : ViewModel() {
    /**
     * Taken from the application context, so the view model keeps no reference to the Context it
     * was given.
     */
    internal val resolver = context.applicationContext.contentResolver
    /**
     * Staged upload bytes live here under the transfer id, which is why discardTransfer deletes
     * File(stage, id).
     */
    internal val stage = File(context.cacheDir, "transfers")
    /**
     * Created on first use by importForScan.
     */
    private val scanCache = File(context.cacheDir, "document-scans")
    internal val queue = DownloadQueue(File(context.noBackupFilesDir, "downloads"))
    /**
     * Holds only unfinished transfers. complete and discardTransfer remove entries, so finished
     * rows can no longer be resumed or discarded.
     */
    private val tasks = LinkedHashMap<String, Task>()
    /**
     * The current worker. A cancelled job makes startQueue launch a fresh one.
     */
    private var active: Job? = null

    private val transfersMutable = MutableStateFlow<List<PendingTransfer>>(emptyList())
    val transfers: StateFlow<List<PendingTransfer>> = transfersMutable.asStateFlow()

    /** Set when the persisted download queue could not be read or written. */
    private val queueErrorMutable = MutableStateFlow(false)
    val queueError: StateFlow<Boolean> = queueErrorMutable.asStateFlow()

    /**
     * Restores persisted downloads. Finished ones become COMPLETE rows with no task, and
     * unfinished ones become PAUSED rows showing the bytes already received. A PAUSED row waits
     * for resume and is not started automatically.
     */
    private val restored = viewModelScope.async {
        try {
            val durable = withContext(Dispatchers.IO) { loadRestoredDownloads() }
            durable.forEach { (download, received) ->
                val state = if (download.complete) TransferState.COMPLETE else TransferState.PAUSED
                if (!download.complete) tasks[download.id] = Task.Download(download)
                transfersMutable.update {
                    it + PendingTransfer(
                        download.id,
                        download.remote.name,
                        if (download.complete) download.remote.size else received,
                        download.remote.size,
                        state,
                        true,
                    )
                }
            }
        } catch (ex: CancellationException) {
            // Rethrown so that cancellation ends the restore instead of being reported as a queue
            // error.
            throw ex
        } catch (ex: Exception) {
            queueErrorMutable.value = true
        }
    }

    internal suspend fun client(saved: SavedAuth) = pinnedTransferClient(saved)

    suspend fun listFiles(): List<RemoteFile> {
        // requireNotNull throws IllegalArgumentException when no saved sign-in exists.
        val saved = requireNotNull(auth(null))
        return client(saved).list()
    }

    suspend fun offers(peerId: String): List<RemoteFile> {
        val saved = requireNotNull(auth(peerId))
        return client(saved).offers()
    }

    suspend fun respondToOffer(
        peerId: String,
        id: String,
        accept: Boolean,
    ) {
        val saved = requireNotNull(auth(peerId))
        client(saved).respondToOffer(id, accept)
    }

    /**
     * The offer is accepted first and the download is queued only after that. If the response
     * fails, queueError is set and nothing is queued.
     */
    fun acceptOffer(
        file: RemoteFile,
        target: Uri,
        peerId: String,
    ) {
        viewModelScope.launch {
            try {
                respondToOffer(peerId, file.id, true)
                download(file, target, peerId)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                queueErrorMutable.value = true
            }
        }
    }

    /** Queues the selected files for upload to the signed-in computer. */
    fun upload(uris: List<Uri>) {
        viewModelScope.launch {
            // Uploads are bound to the computer signed in at queue time. Without a sign-in the
            // call does nothing.
            val peer = auth(null)?.peer?.id ?: return@launch
            // Waiting here keeps restored rows ahead of the new ones.
            restored.await()
            val added =
                withContext(Dispatchers.IO) { uploadTasks(uris, peer, this@FileTransferViewModel) }
            added.forEach { add(it) }
            startQueue()
        }
    }

    suspend fun preview(
        file: RemoteFile,
        peerId: String,
    ): Bitmap = withContext(Dispatchers.IO) { previewBitmap(file, peerId) }

    /** Imports up to 30 scan images (128 MiB in total) into app-private cache storage. */
    suspend fun importForScan(
        context: Context,
        files: List<RemoteFile>,
        peerId: String,
    ): ArrayList<Uri> {
        // For example, an empty list or 31 files fails, as does any file that is not a non-empty
        // image within 32 MiB.
        require(
            files.size in 1..MAX_BATCH_DOWNLOADS && files.all(::canImportScanImage),
        )
        // Four 32 MiB images total exactly 128 MiB and pass. Any larger total is rejected.
        require(files.sumOf { it.size } <= MAX_SCAN_IMPORT_BYTES)
        val saved = requireNotNull(auth(peerId))
        // Ensures the stored sign-in belongs to the computer that was asked for.
        require(saved.peer.id == peerId)
        // Records every file created so far, so a failure can delete partial imports.
        val staged = ArrayList<File>(files.size)
        return try {
            withContext(Dispatchers.IO) {
                check(scanCache.isDirectory || scanCache.mkdirs())
                files.mapTo(ArrayList(files.size)) { file ->
                    val destination = File.createTempFile("import-", ".img", scanCache)
                    // Added before the download starts, so a file that is only partly written is
                    // still cleaned up.
                    staged += destination
                    networks.resumeTransfer({}) { downloadForScan(saved, file, destination) }
                    // The authority must match a FileProvider declared for the package with the
                    // suffix ".scan".
                    val uri =
                        FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.scan",
                            destination,
                        )
                    // Decoding once verifies that the imported file is a readable image.
                    decodeScanImage(resolver, uri, 32).recycle()
                    uri
                }
            }
        } catch (ex: Exception) {
            // NonCancellable lets the cleanup run even when the failure is the caller's
            // cancellation. Catching Exception also catches that cancellation.
            withContext(NonCancellable + Dispatchers.IO) { deleteStagedFiles(staged) }
            throw ex
        }
    }

    /** Queues a single download into the given document. */
    fun download(
        file: RemoteFile,
        target: Uri,
        peerId: String,
    ) = enqueueDownloads(listOf(file), peerId, target = target)

    /** Queues files for download into a document tree folder. */
    fun downloadBatch(
        files: List<RemoteFile>,
        folder: Uri,
        peerId: String,
    ) = enqueueDownloads(files, peerId, folder = folder)

    /** Persists each download before adding it to the queue. */
    @Suppress("TooGenericExceptionCaught")
    private fun enqueueDownloads(
        files: List<RemoteFile>,
        peerId: String,
        target: Uri? = null,
        folder: Uri? = null,
    ) {
        // The target, or the folder if no target is given, must be a content URI, and the peer id
        // must not be blank. Otherwise the request is dropped without setting an error.
        if ((target ?: folder)?.scheme != "content" || peerId.isBlank()) return
        viewModelScope.launch {
            restored.await()
            try {
                // Duplicate ids are removed only within this call, and files beyond the first 30
                // are dropped silently. Each record is saved before its row appears. A save
                // failure stops the remaining files but keeps the ones already added.
                files
                    .distinctBy { it.id }
                    .take(MAX_BATCH_DOWNLOADS)
                    .forEach { remote ->
                        val download = QueuedDownload(
                            UUID.randomUUID().toString(),
                            remote,
                            peerId,
                            folder,
                            target,
                        )
                        withContext(Dispatchers.IO) { saveRecord(download) }
                        add(Task.Download(download))
                    }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                queueErrorMutable.value = true
            }
            // Runs even after an error, so downloads that were already added still start.
            startQueue()
        }
    }

    /** Cancelling the worker is the explicit Pause action. */
    fun cancel() {
        // Only the running row turns PAUSED. QUEUED rows stay queued but wait until something
        // calls startQueue again.
        active?.cancel()
    }

    /** Requeues a paused or failed transfer. */
    fun resume(id: String) {
        // Ids without a task, such as finished rows, are ignored.
        if (id in tasks) requeue { it.id == id }
    }

    fun resumeAll() = requeue { true }

    private fun requeue(matches: (PendingTransfer) -> Boolean) {
        transfersMutable.update { current ->
            current.map {
                // Only PAUSED and FAILED rows are requeued, and their failure reason is cleared.
                if (it.state in listOf(TransferState.PAUSED, TransferState.FAILED) && matches(it)) {
                    it.copy(state = TransferState.QUEUED, failure = null)
                } else {
                    it
                }
            }
        }
        startQueue()
    }

    /**
     * Completed rows have no task entry, so only their rows and persisted queue entries need
     * removing.
     */
    fun clearCompleted() {
        transfers.value
            .filter { it.state == TransferState.COMPLETE }
            .mapTo(mutableSetOf()) { it.id }
            .also(::removeEntries)
    }

    /**
     * Removes a paused or failed transfer; other rows are ignored. The row is
     * removed first and staged upload bytes are deleted afterwards.
     */
    fun discardTransfer(id: String) {
        val row = transfers.value.firstOrNull { it.id == id } ?: return
        if (row.state !in listOf(TransferState.PAUSED, TransferState.FAILED)) return
        // A row with no task entry is left untouched.
        val task = tasks.remove(id) ?: return
        removeEntries(setOf(id))
        if (task is Task.Upload) viewModelScope.launch(Dispatchers.IO) { File(stage, id).delete() }
    }

    private fun removeEntries(ids: Set<String>) {
        // The visible list changes at once. The persisted removal runs afterwards, and if it fails
        // only queueError is set.
        transfersMutable.update { current -> current.filterNot { it.id in ids } }
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { removeQueueEntries(ids) }
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                queueErrorMutable.value = true
            }
        }
    }

    private fun add(task: Task) {
        tasks[task.id] = task
        transfersMutable.update {
            it + PendingTransfer(task.id, task.name, download = task is Task.Download)
        }
    }

    internal fun update(
        id: String,
        change: (PendingTransfer) -> PendingTransfer,
    ) {
        transfersMutable.update { current -> current.map { if (it.id == id) change(it) else it } }
    }

    /** Runs queued transfers one at a time until none are left. */
    private fun startQueue() {
        // A null job, a finished job or one still unwinding from a pause starts a new worker. A
        // running worker will pick up newly queued rows on its own loop.
        if (active?.isActive == true) return
        active =
            viewModelScope.launch {
                // Rows run in list order. When no QUEUED row is left the loop ends, and the worker
                // finishes.
                while (isActive) {
                    val next = transfers.value.firstOrNull { it.state == TransferState.QUEUED } ?: break
                    // getValue requires that every QUEUED row has a task.
                    val task = tasks.getValue(next.id)
                    update(task.id) { it.copy(state = TransferState.RUNNING) }
                    try {
                        // Uploads carry the peer id captured when they were queued. A null peer id
                        // leaves the choice of computer to auth.
                        val saved = auth(task.peerId) ?: throw IOException("Computer is offline")
                        // If auth returns a different computer than the one the task belongs to,
                        // the task fails instead of being sent to the wrong computer.
                        if (task.peerId != null && task.peerId != saved.peer.id) {
                            throw IOException("Select original computer")
                        }
                        transfer(task, saved)
                        complete(task.id)
                    } catch (ex: CancellationException) {
                        // A download whose record was already marked complete before the pause
                        // counts as finished, not paused.
                        if (task is Task.Download && task.record.complete) {
                            complete(task.id)
                        } else {
                            update(task.id) { it.copy(state = TransferState.PAUSED) }
                        }
                        // Rethrowing ends the worker loop, so a pause stops the whole queue.
                        throw ex
                    } catch (ex: Exception) {
                        // 413 and 507 are the HTTP statuses for content too large and insufficient
                        // storage. Other errors leave failure null. The task stays in tasks so the
                        // row can be resumed.
                        val failure =
                            when (ex) {
                                is TransferSizeExceeded -> TransferFailure.SIZE
                                is PhoneStorageFull -> TransferFailure.PHONE_STORAGE
                                is SecurityException -> TransferFailure.EXPIRED_ACCESS
                                is TransferRejected ->
                                    when (ex.status) {
                                        413 -> TransferFailure.SIZE
                                        507 -> TransferFailure.COMPUTER_STORAGE
                                        else -> null
                                    }
                                else -> null
                            }
                        update(task.id) {
                            it.copy(state = TransferState.FAILED, failure = failure)
                        }
                    }
                }
            }
    }

    private fun complete(id: String) {
        tasks.remove(id)
        update(id) { it.copy(state = TransferState.COMPLETE) }
    }

    private suspend fun transfer(
        task: Task,
        auth: SavedAuth,
    ) = withContext(Dispatchers.IO) { TransferCoroutine(task, this@FileTransferViewModel, auth)() }

    /**
     * Creates the output document inside the chosen folder tree and persists the new target in the
     * record. After that, the record carries the target it was given.
     */
    internal fun createTarget(task: Task.Download): Uri {
        val record = task.record
        val tree = record.folder ?: throw IllegalArgumentException("Required value was null.")
        val directory = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )
        // For example, "a/b\c.txt" becomes "a_b_c.txt", so the name cannot point into a
        // subdirectory.
        val name = record.remote.name.replace('/', '_').replace('\\', '_')
        val created =
            DocumentsContract.createDocument(resolver, directory, fileMimeType(name), name)
                ?: throw IOException("Could not create download")
        val persisted = record.copy(target = created)
        // Updated both in memory and on disk, so the running task and the persisted queue agree on
        // the target.
        task.record = persisted
        queue.save(persisted)
        return created
    }

    /**
     * Copies [input] to [output], failing once more than [limit] bytes arrive or,
     * when [localStorage] is given, once its free space drops below 128 MiB
     * (checked roughly every 16 MiB).
     */
    internal suspend fun copyBounded(
        input: InputStream,
        output: OutputStream,
        limit: Long = TransferClient.LIMIT,
        localStorage: File? = null,
    ) {
        val context = currentCoroutineContext()
        val buffer = ByteArray(BUF)
        var copied = 0L
        while (true) {
            // Cancellation is checked between chunks, so a pause takes effect after the current
            // read returns.
            context.ensureActive()
            val count = input.read(buffer)
            if (count < 0) break
            copied += count
            // Checked before writing, so bytes beyond the limit are never written to output.
            if (copied > limit) throw TransferSizeExceeded()
            // The remainder is smaller than count only when this chunk crossed a 16 MiB boundary.
            // For example, reading 65,536 bytes from 16,760,000 reaches 16,825,536, and the
            // remainder 48,320 triggers a check. The first chunk never does. 134,217,728 bytes is
            // 128 MiB.
            if (localStorage != null &&
                (copied % 16_777_216L) < count &&
                StatFs(localStorage.path).availableBytes < 134_217_728L
            ) {
                throw PhoneStorageFull()
            }
            output.write(buffer, 0, count)
        }
    }

    /**
     * Download keeps its record in a var because createTarget replaces it with a copy that holds
     * the created document.
     */
    internal interface Task {
        val id: String
        val name: String
        val peerId: String?

        data class Download(var record: QueuedDownload) : Task {
            override val id get() = record.id
            override val name get() = record.remote.name
            override val peerId get() = record.peerId
        }

        data class Upload(
            override val id: String,
            override val name: String,
            val uri: Uri,
            override val peerId: String,
        ) : Task
    }
}
