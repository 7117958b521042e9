/*
 * Stores saved remotes in the remotes table of a Room database and returns them as RemoteRow
 * objects. Every query and write borrows a connection from the shared RoomDatabase: reads get a
 * read-only connection, and each single write runs in its own transaction. save and move instead
 * run the inherited logic inside one transaction. The row readers prepare a statement, map columns
 * by name into RemoteRow, and close the statement in a finally block. observe is the only member
 * that keeps running, because it re-queries whenever the table changes.
 */
package dev.ralvilia

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dev.ralvilia.ir.RemoteProfile
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class RemoteDao_Impl(
  __db: RoomDatabase,
) : RemoteDao() {
  /**
   * Assigned once in init; every method below borrows its connections from this database.
   */
  private val __db: RoomDatabase

  /**
   * Writes a row by trying the insert adapter first. When that insert hits a uniqueness conflict,
   * it runs the update adapter with the same row instead.
   */
  private val __upsertAdapterOfRemoteRow: EntityUpsertAdapter<RemoteRow>
  init {
    this.__db = __db
    this.__upsertAdapterOfRemoteRow = EntityUpsertAdapter<RemoteRow>(object : EntityInsertAdapter<RemoteRow>() {
      protected override fun createQuery(): String = "INSERT INTO `remotes` (`id`,`name`,`profile`,`position`,`lastUsed`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RemoteRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.profile)
        // position is bound as a 64-bit integer, and the readers narrow it back with toInt, so a
        // value round-trips unchanged only within Int range.
        statement.bindLong(4, entity.position.toLong())
        statement.bindLong(5, entity.lastUsed)
      }
    }, object : EntityDeleteOrUpdateAdapter<RemoteRow>() {
      // The id is both set and matched: parameters 1 and 6 receive the same id, so an update never
      // moves a row to another key.
      protected override fun createQuery(): String = "UPDATE `remotes` SET `id` = ?,`name` = ?,`profile` = ?,`position` = ?,`lastUsed` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RemoteRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.profile)
        statement.bindLong(4, entity.position.toLong())
        statement.bindLong(5, entity.lastUsed)
        statement.bindText(6, entity.id)
      }
    })
  }

  /**
   * Runs the inherited save in one transaction, so every statement it issues commits together or
   * rolls back together if it throws.
   */
  public override suspend fun save(profile: RemoteProfile, now: Long): Unit = performInTransactionSuspending(__db, {
    super@RemoteDao_Impl.save(profile, now)
  })

  /**
   * Wraps the inherited move the same way, so a failure partway through leaves every row as it was
   * before the call.
   */
  public override suspend fun move(id: String, delta: Int): Unit = performInTransactionSuspending(__db, {
    super@RemoteDao_Impl.move(id, delta)
  })

  /**
   * The arguments false, true ask for a writable connection inside a transaction. For example,
   * upserting an id already present replaces its name, profile, position and lastUsed instead of
   * failing.
   */
  public override suspend fun upsert(row: RemoteRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfRemoteRow.upsert(_connection, row)
  }

  public override fun observe(): Flow<List<RemoteRow>> {
    val _sql: String = "SELECT * FROM remotes ORDER BY position ASC, id ASC"
    // createFlow runs the query once, then again each time Room reports a change to the remotes
    // table. Each run emits the whole ordered list, and an empty table emits an empty list.
    return createFlow(__db, false, arrayOf("remotes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name because the query uses SELECT *. A missing column throws
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLastUsed: Int = getColumnIndexOrThrow(_stmt, "lastUsed")
        val _result: MutableList<RemoteRow> = mutableListOf()
        // step advances one row and returns false after the last row, which ends the loop.
        while (_stmt.step()) {
          val _item: RemoteRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLastUsed: Long
          _tmpLastUsed = _stmt.getLong(_columnIndexOfLastUsed)
          _item = RemoteRow(_tmpId,_tmpName,_tmpProfile,_tmpPosition,_tmpLastUsed)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun recent(): List<RemoteRow> {
    // Orders by most recently used first, with ties falling back to list order. Example: lastUsed
    // 900 comes before 500, and two rows both at 500 with positions 2 and 1 come out position 1
    // first.
    val _sql: String = "SELECT * FROM remotes ORDER BY lastUsed DESC, position ASC, id ASC"
    // The arguments true, false ask for a read-only connection without a transaction, since a
    // single SELECT needs none.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLastUsed: Int = getColumnIndexOrThrow(_stmt, "lastUsed")
        val _result: MutableList<RemoteRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RemoteRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLastUsed: Long
          _tmpLastUsed = _stmt.getLong(_columnIndexOfLastUsed)
          _item = RemoteRow(_tmpId,_tmpName,_tmpProfile,_tmpPosition,_tmpLastUsed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun ordered(): List<RemoteRow> {
    // Uses the same order as observe, but returns a single snapshot instead of a stream.
    val _sql: String = "SELECT * FROM remotes ORDER BY position ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLastUsed: Int = getColumnIndexOrThrow(_stmt, "lastUsed")
        val _result: MutableList<RemoteRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RemoteRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLastUsed: Long
          _tmpLastUsed = _stmt.getLong(_columnIndexOfLastUsed)
          _item = RemoteRow(_tmpId,_tmpName,_tmpProfile,_tmpPosition,_tmpLastUsed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun find(id: String): RemoteRow? {
    val _sql: String = "SELECT * FROM remotes WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Parameter indexes start at 1, and the id is bound before the statement is stepped.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfProfile: Int = getColumnIndexOrThrow(_stmt, "profile")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfLastUsed: Int = getColumnIndexOrThrow(_stmt, "lastUsed")
        // Only the first row stepped is read. When nothing matches, the result is null rather than
        // an error.
        val _result: RemoteRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpProfile: String
          _tmpProfile = _stmt.getText(_columnIndexOfProfile)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpLastUsed: Long
          _tmpLastUsed = _stmt.getLong(_columnIndexOfLastUsed)
          _result = RemoteRow(_tmpId,_tmpName,_tmpProfile,_tmpPosition,_tmpLastUsed)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rename(id: String, name: String) {
    val _sql: String = "UPDATE remotes SET name = ? WHERE id = ?"
    // If no row has this id, zero rows change and no error is raised.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun touch(id: String, now: Long) {
    // Changes only lastUsed, which is the first sort key of recent.
    val _sql: String = "UPDATE remotes SET lastUsed = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the row with this id and leaves the other rows' positions as stored, so gaps in
   * position can remain.
   */
  public override suspend fun deleteRow(id: String) {
    val _sql: String = "DELETE FROM remotes WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearRows() {
    // With no WHERE clause, every row in remotes is removed, and observers of the table then
    // receive an empty list.
    val _sql: String = "DELETE FROM remotes"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to TEXT or INTEGER without a type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
