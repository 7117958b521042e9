package dev.ralvilia

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File

/**
 * version must equal the end of the last migration, 4 here, or Room fails when it opens an
 * existing database.
 */
@Database(
    entities = [RemoteRow::class, ComputerRow::class, SceneRow::class, ActionRow::class],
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
         * The columns must match ComputerRow, because Room checks the table against the entity
         * after migrating and fails if they differ.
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

        private val addActions = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // AUTOINCREMENT means ids of deleted actions are never handed out again.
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

        /**
         * Volatile so the unlocked first read in get sees a fully published instance.
         */
        @Volatile private var instance: RemoteDatabase? = null

        /**
         * Double-checked: the lock is taken only while instance is still null, and
         * applicationContext keeps an Activity from being held.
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
                    // Assigned only after attach, so other threads never get a database whose
                    // remotes are not yet attached to the registry.
                    instance = db
                }
        }
    }
}
