package dev.ralvilia

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import dev.ralvilia.data.Backup
import dev.ralvilia.data.BackupCodec
import dev.ralvilia.data.ComputerBackup
import dev.ralvilia.data.SettingsBackup
import dev.ralvilia.hid.TouchSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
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
                require(builder.length + count <= 32 * 1024 * 1024)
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
                        addedAt = 0,
                    ),
                )
            }
        }

        val s = bundle.settings
        touch.save(TouchSettings(sensitivity = s.sensitivity, naturalScroll = s.naturalScroll, leftHanded = s.leftHanded))
    }
}
