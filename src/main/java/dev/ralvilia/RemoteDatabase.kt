/*
 * Declares the app's Room database of four tables and builds one shared instance of it. Older
 * database files are upgraded step by step through migrations, each of which adds one table. The
 * first call to get builds the database, hands its remote DAO and a profile directory to
 * RemoteBlobRegistry, and only then publishes it. The helpers at the end name profile blob files
 * by hash and store text as gzip-compressed UTF-8, either in memory or on disk.
 */
package dev.ralvilia

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * version 4 must equal the end version of the last migration below. With exportSchema false, Room
 * writes no schema file.
 */
@Database(
    entities = [RemoteRow::class, ComputerRow::class, SceneRow::class, ActionRecord::class],
    version = 4,
    exportSchema = false,
)
abstract class RemoteDatabase : RoomDatabase() {
    abstract fun remotes(): RemoteDao
    abstract fun computers(): ComputerDao
    abstract fun scenes(): SceneDao
    abstract fun actions(): ActionDao

    companion object {

        /**
         * IF NOT EXISTS lets this run against a file that already has the table. The columns must
         * still match what Room expects for the entity, because Room checks the table after
         * migrating.
         */
        private val addComputers = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS computers (" +
                            "id TEXT NOT NULL PRIMARY KEY, " +
                            "name TEXT NOT NULL, " +
                            "address TEXT NOT NULL, " +
                            "port INTEGER NOT NULL, " +
                            "macs TEXT NOT NULL, " +
                            "lastUsed INTEGER NOT NULL)"
                )
            }
        }

        private val addScenes = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS scenes (" +
                            "id TEXT NOT NULL PRIMARY KEY, " +
                            "name TEXT NOT NULL, " +
                            "favorite INTEGER NOT NULL, " +
                            "payload TEXT NOT NULL)"
                )
            }
        }

        /**
         * AUTOINCREMENT keeps SQLite from reusing the id of a deleted action for a new one.
         */
        private val addActions = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS actions (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "type TEXT NOT NULL, " +
                            "target TEXT NOT NULL, " +
                            "timestamp INTEGER NOT NULL, " +
                            "result TEXT NOT NULL)"
                )
            }
        }

        @Volatile private var instance: RemoteDatabase? = null

        /**
         * The first check skips the lock once the database exists. The second check, inside the
         * lock, stops two threads from both building it. Example: a version 1 file runs all three
         * migrations in order to reach version 4.
         */
        fun get(context: Context): RemoteDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                RemoteDatabase::class.java,
                "ralvilia",
            )
                .addMigrations(addComputers, addScenes, addActions)
                .build()
                .also { db ->
                    RemoteBlobRegistry.attach(
                        db.remotes(),
                        File(context.applicationContext.filesDir, "remote_profiles"),
                    )
                    // Assigned only after attach, so no caller can get the database before the
                    // registry has been given its DAO and directory.
                    instance = db
                }
        }
    }
}

/*
 * Hashes an id into a fixed-length blob file name and converts text to and from UTF-8 gzip bytes,
 * either in memory or into a file written beside the target and then moved over it.
 */
internal const val INLINE_PROFILE_LIMIT = 16_384

internal fun blobFileName(id: String): String {
    // SHA-256 yields 32 bytes, so every id maps to 64 lowercase hex characters plus the suffix,
    // whatever its length or characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
    // The %02x format keeps a leading zero, so each byte becomes exactly two characters. Example:
    // byte 10 becomes "0a", and byte -1 becomes "ff".
    return digest.joinToString("") { "%02x".format(it) } + ".json.gz"
}

/**
 * use closes the writer, which finishes the gzip stream, before toByteArray reads the buffer. Even
 * an empty string still yields a valid gzip header and trailer.
 */
internal fun gzipCompress(text: String): ByteArray {
    val output = ByteArrayOutputStream()
    OutputStreamWriter(GZIPOutputStream(output), Charsets.UTF_8).buffered().use { it.write(text) }
    return output.toByteArray()
}

/**
 * Reads the whole stream into one string and throws if the bytes are not valid gzip.
 */
internal fun gzipDecompress(bytes: ByteArray): String =
    InputStreamReader(GZIPInputStream(ByteArrayInputStream(bytes)), Charsets.UTF_8).buffered().use { it.readText() }

internal fun writeGzipAtomic(target: File, text: String) {
    target.parentFile?.mkdirs()
    // Write to a sibling temporary file first, then move it over the target.
    val temporary = File(target.parentFile, "${target.name}.tmp")
    // use closes the gzip stream, writing its trailer, before the rename below touches the file.
    OutputStreamWriter(GZIPOutputStream(FileOutputStream(temporary)), Charsets.UTF_8).buffered().use { it.write(text) }
    // Deleting the target first lets renameTo succeed on platforms where it will not replace an
    // existing file.
    if (target.exists()) target.delete()
    if (!temporary.renameTo(target)) {
        // If the rename still fails, the temporary file's contents are copied over the target and
        // the temporary file is removed.
        temporary.copyTo(target, overwrite = true)
        temporary.delete()
    }
}
