/*
 * Offers a Compose panel that exports app data to a JSON document the user picks and imports one
 * back, asking whether to merge or replace. Both document launchers pass the chosen URI to
 * runBackupTask, which runs the Backups call in the composition's coroutine scope while the busy
 * flag disables the buttons, then posts a string resource as the status message. Importing takes
 * two steps: reading fills pending, which shows the dialog, and only a choice in that dialog calls
 * apply.
 */
package dev.ralvilia

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import dev.ralvilia.data.Backup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun BackupPanel(
    touch: TouchPreferences,
    desktop: DesktopViewModel,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val backups =
        remember(context, touch, desktop) {
            Backups(context, touch, desktop)
        }
    // Non-null only between a successful read and a dialog choice, and its presence alone decides
    // whether the dialog is shown.
    var pending by remember { mutableStateOf<Backup?>(null) }
    // Holds a string resource id rather than text, so it is resolved with stringResource when
    // displayed.
    var message by remember { mutableStateOf<Int?>(null) }
    var busy by remember { mutableStateOf(false) }

    val export =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri != null) {
                scope.runBackupTask(busy, { busy = it }, { message = it }, R.string.backup_exported) {
                    backups.write(uri)
                }
            }
        }
    val import =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                // Passing null as the success message means a successful read clears any earlier
                // status text, because the outcome is reported only after apply.
                scope.runBackupTask(busy, { busy = it }, { message = it }, null) {
                    pending = backups.read(uri)
                }
            }
        }

    OutlinedButton(
        onClick = { export.launch("ralvilia-backup.json") },
        enabled = !busy,
    ) { Text(stringResource(R.string.export_backup)) }
    OutlinedButton(
        onClick = { import.launch(arrayOf("application/json", "text/plain")) },
        enabled = !busy,
    ) { Text(stringResource(R.string.import_backup)) }
    message?.let { Text(stringResource(it)) }

    pending?.let { backup ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pending = null
                        scope.runBackupTask(busy, { busy = it }, { message = it }, R.string.backup_imported) {
                            // The confirm slot merges into existing data and the dismiss slot
                            // replaces it, while Cancel or dismissing the dialog drops the read
                            // backup without applying it.
                            backups.apply(backup, replace = false)
                        }
                    },
                ) { Text(stringResource(R.string.merge)) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pending = null
                        scope.runBackupTask(busy, { busy = it }, { message = it }, R.string.backup_imported) {
                            backups.apply(backup, replace = true)
                        }
                    },
                ) { Text(stringResource(R.string.replace)) }
                TextButton(onClick = { pending = null }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.import_backup)) },
            text = {
                Text(
                    stringResource(
                        R.string.backup_preview,
                        backup.remotes.size,
                        backup.scenes.size,
                        backup.computers.size,
                    ),
                )
            },
        )
    }
}

/**
 * Launches block in the receiver scope unless a task is already running, and sets busy back to
 * false in finally whether the block succeeds, fails or is cancelled.
 */
private fun CoroutineScope.runBackupTask(
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setMessage: (Int?) -> Unit,
    success: Int?,
    block: suspend () -> Unit,
) {
    // When busy is true, nothing is launched and the current message stays as it is.
    if (busy) return
    // Set before launch, so the buttons are disabled from the next recomposition even before the
    // coroutine starts.
    setBusy(true)
    launch {
        try {
            block()
            setMessage(success)
        } catch (error: CancellationException) {
            // Cancellation must propagate; only ordinary failures are reported.
            throw error
        } catch (error: Exception) {
            // Any ordinary exception from block, for example a read of a malformed file, ends up
            // here as the generic failure message.
            setMessage(R.string.backup_failed)
        } finally {
            setBusy(false)
        }
    }
}
