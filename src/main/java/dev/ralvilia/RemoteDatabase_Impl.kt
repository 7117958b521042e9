/*
 * Implements the Room database for four tables. It creates and drops the remotes, computers,
 * scenes and actions tables, checks that their live schema matches what the entities declare, and
 * hands out one lazily built DAO per table. Room drives the open delegate: it creates tables on a
 * fresh file, validates the schema after creation or migration, and calls onOpen once the
 * connection is ready, which starts the invalidation tracker. The same four table names recur in
 * creation, dropping, validation, the tracker and clearing, so a table added in one place must be
 * listed in all of them.
 */
package dev.ralvilia

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

class RemoteDatabase_Impl : RemoteDatabase() {
  /**
   * Each DAO is built on first use and then reused, so every getter below returns the same
   * instance for the life of this database object.
   */
  private val _remoteDao: Lazy<RemoteDao> = lazy {
    RemoteDao_Impl(this)
  }

  private val _computerDao: Lazy<ComputerDao> = lazy {
    ComputerDao_Impl(this)
  }

  private val _sceneDao: Lazy<SceneDao> = lazy {
    SceneDao_Impl(this)
  }

  private val _actionDao: Lazy<ActionDao> = lazy {
    ActionDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 4 is the schema version; the first hash is the one written into room_master_table below,
    // and Room compares the stored value with it to detect a schema that changed without a version
    // bump.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "aa385d5068aec564894e4b3d2fece630", "594d61442cb1151d8dc991d6f66a7472") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every column is NOT NULL with no default, so each insert must supply all values; id is a
        // caller-supplied text key, not a generated one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remotes` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `profile` TEXT NOT NULL, `position` INTEGER NOT NULL, `lastUsed` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `computers` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `port` INTEGER NOT NULL, `macs` TEXT NOT NULL, `lastUsed` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scenes` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `favorite` INTEGER NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Only actions gets a generated key: AUTOINCREMENT makes SQLite never reuse a rowid, even
        // after the highest row is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `actions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `target` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `result` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed row 42 keeps a single identity row, so running creation
        // again overwrites it rather than adding another.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'aa385d5068aec564894e4b3d2fece630')")
      }

      // room_master_table is left in place; only the four entity tables go, and the next
      // createAllTables call rewrites its identity row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `remotes`")
        connection.execSQL("DROP TABLE IF EXISTS `computers`")
        connection.execSQL("DROP TABLE IF EXISTS `scenes`")
        connection.execSQL("DROP TABLE IF EXISTS `actions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up the invalidation tracker on the opened connection, which change notifications
        // for the four tables depend on.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears any FTS sync triggers before migration steps alter tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares each table's expected shape with the one read from the open file, in the order
      // remotes, computers, scenes, actions, and returns a failure for the first mismatch only, so
      // a later bad table is reported only once the earlier ones match.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsRemotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary key position (1 for the
        // single key column, 0 otherwise), default value and origin; each must agree with the
        // CREATE TABLE text above or validation fails.
        _columnsRemotes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemotes.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemotes.put("profile", TableInfo.Column("profile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemotes.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemotes.put("lastUsed", TableInfo.Column("lastUsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemotes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRemotes: TableInfo = TableInfo("remotes", _columnsRemotes, _foreignKeysRemotes, _indicesRemotes)
        val _existingRemotes: TableInfo = read(connection, "remotes")
        if (!_infoRemotes.equals(_existingRemotes)) {
          // The message puts the entity class, the expected TableInfo and the found one side by
          // side; Room surfaces it when validation fails.
          return ValidationResult(false, """
              |remotes(dev.ralvilia.RemoteRow).
              | Expected:
              |""".trimMargin() + _infoRemotes + """
              |
              | Found:
              |""".trimMargin() + _existingRemotes)
        }
        // Computers stores port as INTEGER and macs as a single TEXT column.
        val _columnsComputers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsComputers.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComputers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComputers.put("address", TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComputers.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComputers.put("macs", TableInfo.Column("macs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsComputers.put("lastUsed", TableInfo.Column("lastUsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysComputers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesComputers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoComputers: TableInfo = TableInfo("computers", _columnsComputers, _foreignKeysComputers, _indicesComputers)
        val _existingComputers: TableInfo = read(connection, "computers")
        if (!_infoComputers.equals(_existingComputers)) {
          return ValidationResult(false, """
              |computers(dev.ralvilia.ComputerRow).
              | Expected:
              |""".trimMargin() + _infoComputers + """
              |
              | Found:
              |""".trimMargin() + _existingComputers)
        }
        val _columnsScenes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScenes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScenes.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScenes.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScenes.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScenes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScenes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScenes: TableInfo = TableInfo("scenes", _columnsScenes, _foreignKeysScenes, _indicesScenes)
        val _existingScenes: TableInfo = read(connection, "scenes")
        if (!_infoScenes.equals(_existingScenes)) {
          return ValidationResult(false, """
              |scenes(dev.ralvilia.SceneRow).
              | Expected:
              |""".trimMargin() + _infoScenes + """
              |
              | Found:
              |""".trimMargin() + _existingScenes)
        }
        val _columnsActions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Here id is INTEGER rather than TEXT, matching the autoincrement key in createAllTables.
        _columnsActions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActions.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActions.put("target", TableInfo.Column("target", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActions.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActions.put("result", TableInfo.Column("result", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoActions: TableInfo = TableInfo("actions", _columnsActions, _foreignKeysActions, _indicesActions)
        val _existingActions: TableInfo = read(connection, "actions")
        if (!_infoActions.equals(_existingActions)) {
          return ValidationResult(false, """
              |actions(dev.ralvilia.ActionRecord).
              | Expected:
              |""".trimMargin() + _infoActions + """
              |
              | Found:
              |""".trimMargin() + _existingActions)
        }
        // Reached only when all four tables match; a null message means no error.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No FTS shadow tables and no views, so both maps stay empty and only the four named tables
    // are observed.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "remotes", "computers", "scenes", "actions")
  }

  public override fun clearAllTables() {
    // false tells Room there are no foreign keys to account for while deleting rows; the tables
    // themselves and room_master_table remain.
    super.performClear(false, "remotes", "computers", "scenes", "actions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO reports the type converter classes it needs, and Room checks these against the
    // converters supplied when the database is built.
    _typeConvertersMap.put(RemoteDao::class, RemoteDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ComputerDao::class, ComputerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SceneDao::class, SceneDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ActionDao::class, ActionDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override
      /**
       * No auto-migrations are declared, so both this spec set and the migration list below stay
       * empty.
       */
      fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading value triggers the lazy construction above on the first call only.
   */
  public override fun remotes(): RemoteDao = _remoteDao.value

  public override fun computers(): ComputerDao = _computerDao.value

  public override fun scenes(): SceneDao = _sceneDao.value

  public override fun actions(): ActionDao = _actionDao.value
}
