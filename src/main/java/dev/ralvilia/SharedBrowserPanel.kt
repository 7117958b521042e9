/*
 * Shows a dialog for picking files on a connected computer, either from shared folders fetched
 * over the desktop session or from the transfer model's file list, with optional search, paging,
 * an images-only filter and multi-select batch downloads. ComputerFilesDialog holds the navigation
 * state (a Directory with root, path and page), the query and a reload counter; changing any of
 * them, or the session, reruns the effect that loads a Listing. Tapping a file swaps the list for
 * ComputerFilePreview until it is dismissed. listDirectory sends an "fs.list" request and checks
 * the reply against the request before turning its rows into entries.
 */
package dev.ralvilia

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.Frame
import dev.ralvilia.net.RemoteFile
import dev.ralvilia.net.TransferClient
import dev.ralvilia.net.text

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

@Composable
fun ComputerFilesDialog(
    desktop: DesktopViewModel,
    transfers: FileTransferViewModel,
    browse: Boolean,
    search: Boolean,
    peerId: String,
    onClose: () -> Unit,
    download: (RemoteFile) -> Unit,
    downloadBatch: (List<RemoteFile>) -> Unit,
    imagesOnly: Boolean = false,
) {
    var state by remember { mutableStateOf(Directory()) }
    // Keyed on root and path, so opening another folder clears the search, while paging through
    // results keeps it.
    var query by remember(state.root, state.path) { mutableStateOf("") }
    var selected by remember { mutableStateOf<RemoteFile?>(null) }
    var selecting by remember { mutableStateOf(imagesOnly) }
    var batch by remember { mutableStateOf<Map<String, RemoteFile>>(emptyMap()) }
    var reload by remember { mutableIntStateOf(0) }
    // Keyed on the same values the effect loads from, so any navigation, search edit or retry
    // resets these at once and the progress indicator shows until the new result arrives.
    var listing by remember(state, reload, query) { mutableStateOf<Listing?>(null) }
    var failed by remember(state, reload, query) { mutableStateOf(false) }
    val session = (desktop.connection.collectAsState().value as? ConnectionState.Online)?.session
    // A key change cancels the running effect, so the delay below debounces typing and a
    // superseded request never writes its result.
    LaunchedEffect(state, reload, query, session) {
        // Without an online session listing stays null and the dialog keeps showing the loading
        // state.
        if (session == null) return@LaunchedEffect
        failed = false
        try {
            // Debounce typing before searching.
            if (query.isNotEmpty()) delay(300)
            // The search text is only sent when search is on; otherwise the request lists the
            // folder. The images-only filter keeps every folder entry and only those files that
            // canImportScanImage accepts.
            listing = (if (browse) listDirectory(desktop, state, if (search) query.trim() else "")
            else Listing(transfers.listFiles().map { FileEntry(it.name, file = it) }))
                .let { if (imagesOnly) it.copy(entries = it.entries.filter { e ->
                    e.file == null || canImportScanImage(e.file)
                }) else it }
        } catch (error: CancellationException) {
            // Rethrown so a cancelled, superseded load is not shown as a failure.
            throw error
        } catch (_: Exception) {
            // Any other error, including a reply rejected by the checks in listDirectory, shows
            // the retry button.
            failed = true
        }
    }
    // Returning early replaces the list dialog with the preview; the state remembered above
    // survives, so backing out restores the same folder, page and selection.
    selected?.let { file ->
        ComputerFilePreview(transfers, file, peerId, { selected = null }) { download(file) }
        return
    }
    // In selection mode the confirm button downloads the batch and is disabled while it is empty,
    // and dismiss cancels selection and clears the batch; images-only mode starts in selection
    // mode and its dismiss button only closes.
    AlertDialog(onDismissRequest = onClose, confirmButton = {
        if (selecting) TextButton(
            onClick = { downloadBatch(batch.values.toList()) },
            enabled = batch.isNotEmpty(),
        ) { Text(stringResource(
            if (imagesOnly) R.string.scan_import_selected
            else R.string.download_selected_files,
            batch.size,
        )) }
        else TextButton(onClick = { selecting = true }) { Text(stringResource(R.string.select_files)) }
    }, dismissButton = {
        if (imagesOnly) TextButton(onClose) { Text(stringResource(R.string.close)) }
        else if (selecting) TextButton({ selecting = false; batch = emptyMap() }) {
            Text(stringResource(R.string.cancel))
        } else TextButton(onClose) { Text(stringResource(R.string.close)) }
    }, title = { Text(stringResource(
        if (imagesOnly) R.string.scan_from_pc else R.string.computer_files,
    )) }, text = {
        val current = listing
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            if (state.root.isEmpty()) {
                Text(stringResource(if (browse) R.string.shared_folders else R.string.received_files))
                Text(stringResource(R.string.file_browse_setup))
            } else {
                // Back drops the last path segment, for example "a/b" becomes "a" and "a" becomes
                // "", and returns to page 0; from an empty path it leaves the root for a fresh
                // Directory().
                TextButton({ state = if (state.path.isEmpty()) Directory() else
                    state.copy(path = state.path.substringBeforeLast('/', ""), page = 0) }) {
                    Text(stringResource(R.string.back))
                }
                if (state.path.isNotEmpty()) Text(state.path)
            }
            // Input is capped at 100 characters, and any edit returns to page 0 so results start
            // from the first page.
            if (search) OutlinedTextField(
                value = query,
                onValueChange = { query = it.take(100); state = state.copy(page = 0) },
                singleLine = true,
                label = { Text(stringResource(R.string.search)) },
            )
            // MAX_BATCH_DOWNLOADS is the batch cap that the toggleable rows below also enforce.
            if (batch.size == MAX_BATCH_DOWNLOADS) Text(stringResource(R.string.download_selection_limit, MAX_BATCH_DOWNLOADS))
            // Set from the reply's "limited" flag when the search results were cut short.
            if (current?.limited == true) Text(stringResource(R.string.file_search_limited))
            if (failed) {
                HubError(R.string.file_list_failed)
                // Bumping reload changes the keys of listing, failed and the effect, so the load
                // runs again from a clean state.
                TextButton({ reload++ }) { Text(stringResource(R.string.retry)) }
            } else if (current == null) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(stringResource(R.string.file_list_loading))
            } else if (current.entries.isEmpty()) Text(stringResource(R.string.folder_empty))
            else key(state) {
                // Inside key(state) this scroll state is recreated for every folder or page, so
                // each one starts scrolled to the top.
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    current.entries.forEach { entry ->
                        val value = entry.file
                        // Only files become checkbox rows; folders stay as buttons, so navigation
                        // still works while selecting.
                        if (selecting && value != null) {
                            val checked = value.id in batch
                            Row(
                                Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(
                                    value = checked, enabled = checked || batch.size < MAX_BATCH_DOWNLOADS,
                                    role = Role.Checkbox,
                                    onValueChange = {
                                        batch = if (it) batch + (value.id to value) else batch - value.id
                                    }).padding(horizontal = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The null callback leaves clicks to the row's toggleable, so the
                                // checkbox only shows the state.
                                Checkbox(checked = checked, onCheckedChange = null)
                                Text(entry.name)
                            }
                        } else OutlinedButton({
                            // A folder entry navigates into it and a file entry opens the preview.
                            entry.directory?.let { state = it }
                            value?.let { selected = it }
                        }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(entry.name) }
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (state.page > 0) TextButton({ state = state.copy(page = state.page - 1) }) {
                    Text(stringResource(R.string.previous))
                }
                // Next appears only when the last reply reported more entries.
                if (current?.more == true) TextButton({ state = state.copy(page = state.page + 1) }) {
                    Text(stringResource(R.string.next))
                }
            }
        }
    })
}

@Composable
private fun ComputerFilePreview(
    model: FileTransferViewModel,
    file: RemoteFile,
    peerId: String,
    back: () -> Unit,
    save: () -> Unit,
) {
    // Files that cannot be previewed skip loading and show the unavailable text straight away.
    val previewable = canPreview(file)
    var bitmap by remember(file) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(file) { mutableStateOf(false) }
    LaunchedEffect(file, peerId) {
        // Cancellation is rethrown so leaving the preview does not mark it failed.
        if (previewable) try { bitmap = model.preview(file, peerId) } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) { failed = true }
    }
    AlertDialog(onDismissRequest = back, confirmButton = {
        TextButton(onClick = save) { Text(stringResource(R.string.file_save_as)) }
    }, dismissButton = {
        TextButton(back) { Text(stringResource(R.string.back)) }
    }, title = { Text(file.name) }, text = {
        bitmap?.let { Image(it.asImageBitmap(), file.name, Modifier.fillMaxWidth().heightIn(max = 360.dp)) }
            ?: if (failed || !previewable) Text(stringResource(R.string.file_preview_unavailable))
            else LinearProgressIndicator(Modifier.fillMaxWidth())
    })
}

private suspend fun listDirectory(
    model: DesktopViewModel,
    state: Directory,
    query: String,
): Listing {
    val reply = model.request(Frame.of(
        "fs.list", "root_id" to JsonPrimitive(state.root),
        "path" to JsonPrimitive(state.path), "page" to JsonPrimitive(state.page),
        "query" to JsonPrimitive(query),
    ))
    // A missing reply or one of another type becomes an IOException, which the dialog shows as a
    // failed load.
    if (reply == null || reply.t != "fs.list") throw IOException("Could not list shared folder")
    val value = reply.d
    // The reply must echo the requested root, path and page, so a reply meant for another request
    // throws instead of being shown.
    require(value.text("root_id") == state.root && value.text("path") == state.path)
    val returnedPage = (value["page"] as? JsonPrimitive)?.intOrNull
    require(returnedPage == state.page)
    val rows = value["entries"] as? JsonArray ?: error("Missing folder entries")
    // At most 200 rows are read; rows that are not JSON objects are dropped.
    val entries = rows.take(200).mapNotNull {
        val item = it as? JsonObject ?: return@mapNotNull null
        val name = item.text("name")
        // Blank names and names longer than 220 characters drop the row.
        if (name.isBlank() || name.length > 220) return@mapNotNull null
        when (item.text("kind")) {
            "folder", "root" -> FileEntry(name, Directory(
                item.text("root_id"), item.text("path"),
            ))
            "file" -> {
                val id = item.text("id")
                // A missing or non-integer size drops the row.
                val size = (item["size"] as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
                // The id must be exactly 64 lowercase hex characters and the size from 0 to
                // TransferClient.LIMIT inclusive, or the row is dropped.
                if (!id.matches(Regex("[a-f0-9]{64}")) || size !in 0..TransferClient.LIMIT) return@mapNotNull null
                // Search results show the path so matches from different subfolders can be told
                // apart; the RemoteFile still keeps the bare name.
                FileEntry(if (query.isEmpty()) name else item.text("path"),
                    file = RemoteFile(id, name, size))
            }
            else -> null
        }
    }
    // A missing or non-boolean "more" or "limited" counts as false.
    return Listing(entries, (value["more"] as? JsonPrimitive)?.booleanOrNull == true,
        (value["limited"] as? JsonPrimitive)?.booleanOrNull == true)
}
