/*
 * Implements ActionDao over a RoomDatabase. Writes run on a writable connection inside a
 * transaction. Reads use a read-only connection. observe wraps the newest-first query in a Flow
 * that reruns whenever the actions table changes. Rows map to ActionRecord by looking up each
 * column index by name, so a missing column throws rather than reading the wrong field. append
 * goes through the base class, so its insert and trim calls reach the overrides here and share one
 * transaction.
 */
package dev.ralvilia

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class ActionDao_Impl(
  __db: RoomDatabase,
) : ActionDao() {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insert; it pairs the INSERT text with how an
   * ActionRecord binds into it.
   */
  private val __insertAdapterOfActionRecord: EntityInsertAdapter<ActionRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfActionRecord = object : EntityInsertAdapter<ActionRecord>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid. Any other id is
      // stored as given, and a duplicate aborts the insert.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `actions` (`id`,`type`,`target`,`timestamp`,`result`) VALUES (nullif(?, 0),?,?,?,?)"

      // Bind positions 1 to 5 follow the column order in the query text; changing one without the
      // other stores fields in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ActionRecord) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.type)
        statement.bindText(3, entity.target)
        statement.bindLong(4, entity.timestamp)
        statement.bindText(5, entity.result)
      }
    }
  }

  /**
   * Runs on a writable connection (read-only false) wrapped in a transaction (true).
   */
  public override suspend fun insert(record: ActionRecord): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfActionRecord.insert(_connection, record)
  }

  /**
   * Runs the base-class append, insert then trim, inside one transaction, so a failure in either
   * rolls both back.
   */
  public override suspend fun append(record: ActionRecord): Unit = performInTransactionSuspending(__db) {
    return@performInTransactionSuspending super.append(record)
  }

  public override fun observe(): Flow<List<ActionRecord>> {
    val _sql: String = "SELECT * FROM actions ORDER BY id DESC"
    // The table list makes Room rerun this block and emit a fresh list each time the actions table
    // is invalidated by a write.
    return createFlow(__db, false, arrayOf("actions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _result: MutableList<ActionRecord> = mutableListOf()
        // Each step advances one row, highest id first; for example, ids 7, 6, 5. An empty table
        // yields an empty list.
        while (_stmt.step()) {
          val _item: ActionRecord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTarget: String
          _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          _item = ActionRecord(_tmpId,_tmpType,_tmpTarget,_tmpTimestamp,_tmpResult)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun list(): List<ActionRecord> {
    val _sql: String = "SELECT * FROM actions ORDER BY id DESC"
    // Read-only and outside a transaction; it maps rows the same way as observe but returns a
    // single snapshot.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTarget: Int = getColumnIndexOrThrow(_stmt, "target")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _result: MutableList<ActionRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: ActionRecord
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTarget: String
          _tmpTarget = _stmt.getText(_columnIndexOfTarget)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          _item = ActionRecord(_tmpId,_tmpType,_tmpTarget,_tmpTimestamp,_tmpResult)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun trim() {
    // Keeps the 50 rows with the highest ids. With 52 rows holding ids 1 to 52, ids 1 and 2 are
    // deleted; with 50 or fewer rows nothing is deleted.
    val _sql: String = "DELETE FROM actions WHERE id NOT IN (SELECT id FROM actions ORDER BY id DESC LIMIT 50)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM actions"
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
     * Empty because every column binds directly as Long or String, with no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
