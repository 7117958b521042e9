package dev.ralvilia

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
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
import androidx.room.withTransaction
import dev.ralvilia.data.Backup
import dev.ralvilia.data.BackupCodec
import dev.ralvilia.data.ComputerBackup
import dev.ralvilia.data.SettingsBackup
import dev.ralvilia.hid.TouchSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Exports remotes, scenes, computers and touch settings into one [Backup] and restores them,
 * either alongside what is already here or replacing it.
 */
class Backups(context: Context, private val touch: TouchPreferences, private val desktop: DesktopViewModel) {

    private val resolver = context.applicationContext.contentResolver
    private val db = RemoteDatabase.get(context)

    /** Write a complete snapshot to the given document. */
    suspend fun write(uri: Uri) = withContext(Dispatchers.IO) {
        // Touch settings live outside the database, so they are read before the transaction rather
        // than inside it.
        val settings = touch.settings.first()
        // Read all records in one transaction.
        val snapshot = db.withTransaction {
            Backup(
                remotes = db.remotes().ordered().mapNotNull { db.remotes().loadProfile(it) },
                scenes = db.scenes().all().map { it.scene() },
                computers = db.computers().all().map { computer ->
                    ComputerBackup(
                        id = computer.id,
                        name = computer.name,
                        address = computer.address,
                        port = computer.port,
                        macs = computer.macs.split(',').filter { it.isNotBlank() },
                    )
                },
                settings = SettingsBackup(settings.sensitivity, settings.naturalScroll, settings.leftHanded),
            )
        }
        requireNotNull(resolver.openOutputStream(uri, "w")).bufferedWriter().use { it.write(BackupCodec.export(snapshot)) }
    }

    /** Read and validate a backup document. Throws on anything that is not a valid backup. */
    suspend fun read(uri: Uri): Backup = withContext(Dispatchers.IO) {
        val text = requireNotNull(resolver.openInputStream(uri)).bufferedReader().use { reader ->
            val buffer = CharArray(8192)
            val builder = StringBuilder()
            while (true) {
                val count = reader.read(buffer)
                if (count < 0) break
                // Refuse documents larger than 32 Mi characters.
                require(builder.length + count <= BackupCodec.LIMIT)
                builder.append(buffer, 0, count)
            }
            builder.toString()
        }
        // A decode failure is rethrown here, so callers see one exception path.
        BackupCodec.decode(text).getOrThrow()
    }

    /** Persist a decoded backup. Replacing drops everything first, including keys. */
    suspend fun apply(bundle: Backup, replace: Boolean) {
        // Collect the computer ids this restore touches before dropping anything, then
        // invalidate the credentials they held.
        val affected = bundle.computers.map { it.id }.toMutableSet()
        // Replacing clears every stored computer, so their ids count as affected too, not just
        // those in the bundle.
        if (replace) affected += db.computers().all().map { it.id }
        // Runs before any row changes, so credentials for every affected id are dropped even if
        // the transaction below later fails.
        desktop.invalidateCredentials(affected)

        // Clearing and inserting share one transaction, so an insert that throws rolls the clear
        // back as well.
        db.withTransaction {
            if (replace) {
                db.remotes().clear()
                db.computers().clear()
                db.scenes().clear()
            }
            bundle.remotes.forEach { db.remotes().save(it, 0) }
            bundle.scenes.forEach { db.scenes().save(SceneRow.from(it)) }
            bundle.computers.forEach { computer ->
                db.computers().save(
                    ComputerRow(
                        id = computer.id,
                        name = computer.name,
                        address = computer.address,
                        port = computer.port,
                        macs = computer.macs.joinToString(","),
                        lastUsed = 0,
                    ),
                )
            }
        }

        val s = bundle.settings
        touch.save(TouchSettings(sensitivity = s.sensitivity, naturalScroll = s.naturalScroll, leftHanded = s.leftHanded))
    }
}

/*
 * Offers a Compose panel that exports app data to a JSON document the user picks and imports one
 * back, asking whether to merge or replace. Both document launchers pass the chosen URI to
 * runBackupTask, which runs the Backups call in the composition's coroutine scope while the busy
 * flag disables the buttons, then posts a string resource as the status message. Importing takes
 * two steps: reading fills pending, which shows the dialog, and only a choice in that dialog calls
 * apply.
 */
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
