/*
 * These helpers turn screen events into work: each one either writes a Compose MutableState
 * directly or launches a coroutine on the given scope that runs a RemoteDao operation, and two of
 * them also clear the editing state. Two paths open the document picker with the same three MIME
 * types, first storing a device type in importDevice. wizardSection wires WizardPanel's save,
 * close and import callbacks to these same state holders. The Reader extension at the end fills a
 * char buffer through repeated reads.
 */
package dev.ralvilia

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.RemoteWizard
import java.io.Reader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun openImportPicker(
    active: RemoteProfile,
    open: ManagedActivityResultLauncher<Array<String>, Uri?>,
    importDevice: MutableState<String>,
) {
    // The device type is stored before launching because the picker delivers its result
    // asynchronously, after this function has already returned.
    importDevice.value = active.deviceType
    open.launch(
        arrayOf(
            "application/json",
            "text/plain",
            "application/octet-stream",
        )
    )
}

internal fun selectRowAction(
    scope: CoroutineScope,
    dao: RemoteDao,
    row: RemoteRow,
    selected: MutableState<RemoteProfile?>,
) {
    scope.launch { loadAndSelectProfile(dao, row, selected) }
}

internal fun editRow(
    row: RemoteRow?,
    editing: MutableState<RemoteRow?>,
) {
    editing.value = row
}

internal fun deleteRowAction(
    scope: CoroutineScope,
    dao: RemoteDao,
    row: RemoteRow,
) {
    scope.launch { deleteRow(dao, row) }
}

@Composable
internal fun ColumnScope.wizardSection(
    wizard: RemoteWizard,
    transmitter: IrTransmitter,
    catalog: TvCatalog,
    scope: CoroutineScope,
    dao: RemoteDao,
    open: ManagedActivityResultLauncher<Array<String>, Uri?>,
    wizardState: MutableState<RemoteWizard?>,
    selected: MutableState<RemoteProfile?>,
    importDevice: MutableState<String>,
) {
    WizardPanel(
        wizard = wizard,
        transmitter = transmitter,
        catalog = catalog,
        onSave = { profile ->
            scope.launch {
                // wizard and both state holders are passed along so the save runs entirely inside
                // the launched coroutine.
                saveFullProfile(dao, catalog, profile, wizard, wizardState, selected)
            }
        },
        onClose = { wizardState.value = null },
        onImport = { device ->
            importDevice.value = device
            open.launch(
                arrayOf(
                    "application/json",
                    "text/plain",
                    "application/octet-stream",
                )
            )
        },
    )
}

internal fun addProfileAction(
    scope: CoroutineScope,
    dao: RemoteDao,
    profile: RemoteProfile,
    qrPreview: MutableState<RemoteProfile?>,
    selected: MutableState<RemoteProfile?>,
) {
    scope.launch { saveScannedProfile(dao, profile, qrPreview, selected) }
}

/**
 * Reading value through this property inside a composable still subscribes the caller to changes,
 * so the button below recomposes as the name is edited.
 */
private var MutableState<String>.nameValue: String
    get() = value
    set(nextValue) {
        value = nextValue
    }

@Composable
internal fun renameButton(
    scope: CoroutineScope,
    dao: RemoteDao,
    row: RemoteRow,
    name: MutableState<String>,
    editing: MutableState<RemoteRow?>,
) {
    // editing is cleared right after the launch, not when renameRow finishes, so the dialog closes
    // while the rename may still be running.
    TextButton(
        onClick = {
            scope.launch { renameRow(dao, row, name) }
            editing.value = null
        },
        enabled = name.nameValue.isNotBlank(),
    ) { Text(stringResource(R.string.save)) }
}

internal fun removeRowAction(
    scope: CoroutineScope,
    dao: RemoteDao,
    row: RemoteRow,
    editing: MutableState<RemoteRow?>,
) {
    scope.launch { deleteRow(dao, row) }
    // As with rename, the editor closes without waiting for the delete.
    editing.value = null
}

// Reads until the buffer is full or the reader is exhausted; returns the number of chars read.
internal fun Reader.readNCharacters(buffer: CharArray): Int {
    var total = 0
    // A single read may return fewer chars than requested, so the loop repeats; an empty buffer
    // returns 0 without reading.
    while (total < buffer.size) {
        val read = read(buffer, total, buffer.size - total)
        // -1 means end of stream. For a size-8 buffer over a 5-char reader, reads of 5 then -1
        // give 5.
        if (read <= 0) break
        total += read
    }
    return total
}
