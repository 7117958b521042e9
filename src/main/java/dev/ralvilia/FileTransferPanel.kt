/*
 * Builds the Compose screens for moving files between the phone and a computer: picking uploads,
 * choosing where downloads and offered files are saved, importing computer images into the
 * document scanner, polling incoming offers and showing the transfer queue.
 * rememberComputerFileActions registers two activity-result launchers. chooseSaveTarget first
 * stores the chosen files in a saveable Bundle and then opens the system picker. The picker's
 * callback reads that Bundle back to decide between accepting an offer, a batch download into a
 * folder or a single download. All transfer work goes to FileTransferViewModel, and several
 * actions first pass through the risk gate.
 */
package dev.ralvilia

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.ralvilia.data.RiskAction
import dev.ralvilia.net.RemoteFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun rememberComputerFileActions(desktop: DesktopViewModel): ComputerFileActions {
    val context = LocalContext.current
    // The factory runs only when this owner has no FileTransferViewModel yet, so later
    // compositions reuse the instance built with the context and desktop captured here.
    val model: FileTransferViewModel = viewModel { FileTransferViewModel(context, desktop.networks, { desktop.fileAuth(it) }) }
    // The picker hands model.upload the list of chosen document Uris, which is empty when the user
    // cancels.
    val upload = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments(), model::upload)
    // Selection waiting for the document picker result, kept across recreation.
    val saved = rememberSaveable { mutableStateOf<Bundle?>(null) }
    // The pending selection is read from saved state rather than captured, because the result can
    // arrive after the activity has been recreated.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val pending = saved.value
        // The pending selection is cleared before any check, so a cancelled or rejected pick never
        // leaves it behind to be applied to a later result.
        saved.value = null
        val uri = result.data?.data
        // Nothing happens when no selection is pending, when the picker was cancelled or when the
        // returned Uri is not a content Uri.
        if (pending == null || uri?.scheme != "content" || result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val ids = pending.getStringArrayList("ids").orEmpty()
        val names = pending.getStringArrayList("names").orEmpty()
        val sizes = pending.getLongArray("sizes") ?: LongArray(0)
        // The three lists are parallel and were written together by chooseSaveTarget, so entry
        // index of each belongs to the same file; ids sets the count.
        val files = ids.indices.map { index ->
            RemoteFile(ids[index], names[index], sizes[index])
        }
        val peerId = pending.getString("peer") ?: ""
        // Persistable write access is taken only when the result actually grants write permission.
        // runCatching drops any exception so the transfer still starts.
        if (((result.data?.flags ?: 0) and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
            runCatching { context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        }
        // offer is checked before batch. Offers and single downloads always carry exactly one
        // file, and single() throws otherwise.
        if (pending.getBoolean("offer")) {
            model.acceptOffer(files.single(), uri, peerId)
        } else if (pending.getBoolean("batch")) {
            model.downloadBatch(files, uri, peerId)
        } else {
            model.download(files.single(), uri, peerId)
        }
    }
    return ComputerFileActions(
        model = model,
        chooseUploads = { upload.launch(arrayOf("*/*")) },
        chooseSaveTarget = { file, peerId -> chooseSaveTarget(save, saved, listOf(file), peerId, batch = false) },
        chooseDownloadFolder = { files, peerId -> chooseSaveTarget(save, saved, files, peerId, batch = true) },
        chooseOfferTarget = { file, peerId -> chooseSaveTarget(save, saved, listOf(file), peerId, batch = false, offer = true) }
    )
}

/**
 * The selection is recorded in pending before the picker is launched, because the launcher's
 * callback only gets the picker result and must find out from pending what to do with it.
 */
private fun chooseSaveTarget(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pending: MutableState<Bundle?>,
    files: List<RemoteFile>,
    peerId: String,
    batch: Boolean,
    offer: Boolean = false
) {
    // The files are stored as parallel lists of plain values so the Bundle can survive recreation
    // through rememberSaveable.
    pending.value = bundleOf(
        "ids" to ArrayList(files.map { it.id }),
        "names" to ArrayList(files.map { it.name }),
        "sizes" to files.map { it.size }.toLongArray(),
        "peer" to peerId,
        "batch" to batch,
        "offer" to offer
    )
    // A batch asks the user for a folder tree to write several files into. Otherwise the user
    // creates a single new document.
    val intent = Intent(if (batch) Intent.ACTION_OPEN_DOCUMENT_TREE else Intent.ACTION_CREATE_DOCUMENT)
        .addFlags(
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
    // For a single file, the create-document picker gets the remote file name as its suggested
    // title and a MIME type derived from it.
    if (!batch) intent.addCategory(Intent.CATEGORY_OPENABLE).setType(fileMimeType(files.single().name)).putExtra(Intent.EXTRA_TITLE, files.single().name)
    launcher.launch(intent)
}

/**
 * The extension is the text after the last dot, lowercased. For example, "Scan.PDF" gives "pdf"
 * and "a.tar.gz" gives "gz". A name without a dot gives an empty extension. Any extension the map
 * cannot resolve falls back to application/octet-stream.
 */
fun fileMimeType(name: String): String {
    val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
}


/**
 * Shows the upload, browse and scan-import controls for one peer, then incoming offers and the
 * transfer queue. Each dialog and import flag is local Compose state.
 */
@Composable
fun FileTransferPanel(
    desktop: DesktopViewModel, actions: ComputerFileActions, peerId: String,
    shared: List<Uri>, browse: Boolean, search: Boolean, offersEnabled: Boolean, consumeShared: () -> Unit
) {
    val gate = LocalRiskGate.current
    val model = actions.model
    var showFiles by remember { mutableStateOf(false) }
    var showScanImport by remember { mutableStateOf(false) }
    // While importing is true, the scan button is disabled and a progress bar is shown.
    // importSharedFiles resets it when it ends.
    var importing by remember { mutableStateOf(false) }
    var importFailed by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Text(stringResource(R.string.file_transfer), style = MaterialTheme.typography.titleMedium)
    ActionGrid(listOf(R.string.choose_files to actions.chooseUploads, R.string.list_files to {
        gate.request(RiskAction.FILES) { showFiles = true }
    }))
    // Reopening the scan import hides any earlier failure message.
    OutlinedButton(onClick = { gate.request(RiskAction.FILES) { showScanImport = true; importFailed = false } }, enabled = !importing) { Text(stringResource(R.string.scan_from_pc)) }
    if (importing) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text(stringResource(R.string.scan_importing)) }
    if (importFailed) HubError(R.string.scan_import_failed)
    // The import runs in this composition's coroutine scope, so it is cancelled if the panel
    // leaves composition. The dialog is closed before the import starts.
    if (showScanImport) ComputerFilesDialog(desktop, model, browse, search, peerId, { showScanImport = false }, {}, { sources ->
        showScanImport = false; importing = true; scope.launch { importSharedFiles(model, context, sources, peerId, { importFailed = it }, { importing = it }) }
    }, imagesOnly = true)
    // Picking one file or a multi-selection passes the risk gate again before the save picker
    // opens.
    if (showFiles) ComputerFilesDialog(desktop, model, browse, search, peerId, { showFiles = false }, { file ->
        gate.request(RiskAction.FILES) { showFiles = false; actions.chooseSaveTarget(file, peerId) }
    }, { selected -> gate.request(RiskAction.FILES) { showFiles = false; actions.chooseDownloadFolder(selected, peerId) } })
    // After the shared Uris are queued for upload, consumeShared is called so the button does not
    // send them twice.
    if (shared.isNotEmpty()) Button(onClick = { model.upload(shared); consumeShared() }) { Text(stringResource(R.string.send_shared_files, shared.size)) }
    if (offersEnabled) IncomingOffers(actions, peerId)
    TransferQueuePanel(model)
}

/**
 * Imports the chosen computer images and opens the document scanner with them. [onFailed] reports a
 * failed import and [onImporting] clears the progress state once the import has ended.
 */
private suspend fun importSharedFiles(
    model: FileTransferViewModel,
    context: Context,
    sources: List<RemoteFile>,
    peerId: String,
    onFailed: (Boolean) -> Unit,
    onImporting: (Boolean) -> Unit,
) {
    try {
        val images = model.importForScan(context, sources, peerId)
        context.startActivity(
            Intent(context, DocumentScanActivity::class.java).putParcelableArrayListExtra(SCAN_IMPORTED_IMAGES, images),
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled import is not reported as a failed one.
        throw e
    } catch (_: Exception) {
        onFailed(true)
    } finally {
        // This runs on success, on failure and on cancellation, so the progress state never stays
        // on.
        onImporting(false)
    }
}

/** Discards an offered file on the computer, then reloads the offers so the row disappears. */
private suspend fun discardOffer(
    actions: ComputerFileActions,
    peerId: String,
    file: RemoteFile,
    onFiles: (List<RemoteFile>) -> Unit,
    onError: (Boolean) -> Unit,
) {
    try {
        actions.model.respondToOffer(peerId, file.id, false)
        // The list is reloaded only after the discard succeeds. A failure in either call sets the
        // error flag and keeps the current rows.
        onFiles(actions.model.offers(peerId))
        onError(false)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        onError(true)
    }
}

@Composable
private fun IncomingOffers(actions: ComputerFileActions, peerId: String) {
    val model = actions.model
    val gate = LocalRiskGate.current
    val scope = rememberCoroutineScope()
    // Keying remember on peerId clears the list and the error when another peer is shown.
    var files by remember(peerId) { mutableStateOf<List<RemoteFile>>(emptyList()) }
    var offersError by remember(peerId) { mutableStateOf(false) }
    // Poll the peer for offered files every five seconds.
    LaunchedEffect(peerId) {
        // The loop restarts whenever peerId changes. After a failed poll the last list stays
        // visible, and polling continues after the delay.
        while (true) {
            try { files = model.offers(peerId); offersError = false } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) { offersError = true }
            delay(5000L)
        }
    }
    if (files.isNotEmpty()) HubSection(R.string.incoming_files) {
        files.forEach { file ->
            Text(file.name)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Save goes through the risk gate, and the picker result then calls acceptOffer
                // for this file.
                TextButton(onClick = { gate.request(RiskAction.FILES) { actions.chooseOfferTarget(file, peerId) } }) { Text(stringResource(R.string.save)) }
                TextButton(onClick = { scope.launch { discardOffer(actions, peerId, file, onFiles = { files = it }, onError = { offersError = it }) } }) { Text(stringResource(R.string.discard_offer)) }
            }
        }
    }
    if (offersError) HubError(R.string.incoming_files_unavailable)
}

/**
 * Collects the transfer list and the queue error flag from the model and renders a row per
 * transfer according to its state.
 */
@Composable
fun TransferQueuePanel(model: FileTransferViewModel) {
    val transfers by model.transfers.collectAsState()
    val queueError by model.queueError.collectAsState()
    val gate = LocalRiskGate.current
    if (queueError) HubError(R.string.download_queue_error)
    // The queue error is shown before this early return, so it still appears when the queue is
    // empty.
    if (transfers.isEmpty()) return
    Text(stringResource(R.string.transfer_queue), style = MaterialTheme.typography.titleMedium)
    // Resume all appears only if at least one transfer is paused or failed.
    if (transfers.any { it.state == TransferState.PAUSED || it.state == TransferState.FAILED })
        OutlinedButton(onClick = { gate.request(RiskAction.FILES) { model.resumeAll() } }) { Text(stringResource(R.string.resume_all)) }
    if (transfers.any { it.state == TransferState.COMPLETE })
        TextButton(onClick = model::clearCompleted) { Text(stringResource(R.string.clear_completed)) }
    transfers.forEach { transfer ->
        Text(transfer.label)
        when (transfer.state) {
            TransferState.RUNNING -> {
                // The fraction is done divided by total, clamped to 0..1. For example, 250 of 1000
                // gives 0.25. When total is zero or less, the size is unknown and an indeterminate
                // bar is shown instead.
                if (transfer.total > 0) LinearProgressIndicator(
                    { (transfer.done.toDouble() / transfer.total).toFloat().coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth()
                ) else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                TextButton(onClick = model::cancel) { Text(stringResource(R.string.cancel)) }
            }
            TransferState.WAITING_NETWORK -> { Text(stringResource(R.string.transfer_waiting_network)); TextButton(onClick = model::cancel) { Text(stringResource(R.string.cancel)) } }
            TransferState.PAUSED, TransferState.FAILED -> {
                // A recorded failure reason picks its own message. Without one, the state decides
                // between the paused and the failed text.
                Text(stringResource(when (transfer.failure) {
                    TransferFailure.SIZE -> R.string.transfer_size_limit
                    TransferFailure.COMPUTER_STORAGE -> R.string.transfer_computer_storage
                    TransferFailure.PHONE_STORAGE -> R.string.transfer_phone_storage
                    TransferFailure.EXPIRED_ACCESS -> R.string.transfer_expired_access
                    null -> if (transfer.state == TransferState.PAUSED) R.string.transfer_paused else R.string.file_transfer_failed
                }))
                // A partial bar is drawn only when the total is known. It uses the same clamped
                // fraction as a running transfer.
                if (transfer.total > 0) {
                    LinearProgressIndicator(
                        { (transfer.done.toDouble() / transfer.total).toFloat().coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Resuming passes the risk gate, but removing the transfer does not.
                OutlinedButton(onClick = { gate.request(RiskAction.FILES) { model.resume(transfer.id) } }) {
                    Text(stringResource(R.string.resume_partial_keep))
                }
                TextButton(onClick = { model.discardTransfer(transfer.id) }) {
                    // The remove label depends on whether the transfer is a download or an upload.
                    val label = if (transfer.download) R.string.remove_download else R.string.remove_upload
                    Text(stringResource(label))
                }
            }
            TransferState.COMPLETE -> Text(stringResource(R.string.transfer_complete))
            TransferState.QUEUED -> Text(stringResource(R.string.transfer_queued))
        }
    }
}
