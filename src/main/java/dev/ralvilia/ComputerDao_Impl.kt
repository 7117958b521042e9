/*
 * Stores saved computers in the Room table computers and reads them back as ComputerRow values.
 * One upsert adapter is built in the constructor from an insert statement and an update statement,
 * and save uses it. observe and all run the same ordered SELECT: observe is a Flow that re-queries
 * whenever the table changes, and all is a one-time suspend read. delete and clear run plain
 * DELETE statements in write transactions, and those writes also trigger a new emission for any
 * observe collector.
 */
package dev.ralvilia

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ComputerDao_Impl(
  __db: RoomDatabase,
) : ComputerDao {
  private val __db: RoomDatabase

  /**
   * The insert runs first. If it hits a conflict on the id primary key, the update statement
   * rewrites the existing row instead, so save never leaves two rows with the same id.
   */
  private val __upsertAdapterOfComputerRow: EntityUpsertAdapter<ComputerRow>
  init {
    this.__db = __db
    this.__upsertAdapterOfComputerRow = EntityUpsertAdapter<ComputerRow>(object : EntityInsertAdapter<ComputerRow>() {
      // Placeholders 1 to 6 follow this column order, and the binds below must use the same order.
      protected override fun createQuery(): String = "INSERT INTO `computers` (`id`,`name`,`address`,`port`,`macs`,`lastUsed`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ComputerRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.address)
        statement.bindLong(4, entity.port.toLong())
        statement.bindText(5, entity.macs)
        statement.bindLong(6, entity.lastUsed)
      }
    }, object : EntityDeleteOrUpdateAdapter<ComputerRow>() {
      // There are seven placeholders: six new values, then the id to match in the WHERE clause.
      protected override fun createQuery(): String = "UPDATE `computers` SET `id` = ?,`name` = ?,`address` = ?,`port` = ?,`macs` = ?,`lastUsed` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ComputerRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.address)
        statement.bindLong(4, entity.port.toLong())
        statement.bindText(5, entity.macs)
        statement.bindLong(6, entity.lastUsed)
        // The id is bound a second time for the WHERE clause, so the update targets the row with
        // the entity's own id.
        statement.bindText(7, entity.id)
      }
    })
  }

  /**
   * This runs as a write inside a transaction, so the insert and its fallback update are applied
   * as one unit.
   */
  public override suspend fun save(row: ComputerRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfComputerRow.upsert(_connection, row)
  }

  public override fun observe(): Flow<List<ComputerRow>> {
    // The newest lastUsed comes first, and ties are ordered by name. For example, rows (A, 5), (B,
    // 9) and (C, 5) come out as B, A, C.
    val _sql: String = "SELECT * FROM computers ORDER BY lastUsed DESC, name ASC"
    // Only the computers table is watched. Each change to it reruns this block, which emits a
    // fresh list and is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("computers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfMacs: Int = getColumnIndexOrThrow(_stmt, "macs")
        val _columnIndexOfLastUsed: Int = getColumnIndexOrThrow(_stmt, "lastUsed")
        // The list stays empty when the table has no rows, and the Flow then emits an empty list.
        val _result: MutableList<ComputerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ComputerRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpPort: Int
          // The value is read as a Long and narrowed to Int, matching the widening done in bind.
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpMacs: String
          _tmpMacs = _stmt.getText(_columnIndexOfMacs)
          val _tmpLastUsed: Long
          _tmpLastUsed = _stmt.getLong(_columnIndexOfLastUsed)
          _item = ComputerRow(_tmpId,_tmpName,_tmpAddress,_tmpPort,_tmpMacs,_tmpLastUsed)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<ComputerRow> {
    val _sql: String = "SELECT * FROM computers ORDER BY lastUsed DESC, name ASC"
    // This is a read-only query outside a transaction, and it returns one snapshot with the same
    // order and mapping as observe.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfMacs: Int = getColumnIndexOrThrow(_stmt, "macs")
        val _columnIndexOfLastUsed: Int = getColumnIndexOrThrow(_stmt, "lastUsed")
        val _result: MutableList<ComputerRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ComputerRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpPort: Int
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpMacs: String
          _tmpMacs = _stmt.getText(_columnIndexOfMacs)
          val _tmpLastUsed: Long
          _tmpLastUsed = _stmt.getLong(_columnIndexOfLastUsed)
          _item = ComputerRow(_tmpId,_tmpName,_tmpAddress,_tmpPort,_tmpMacs,_tmpLastUsed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM computers WHERE id = ?"
    // An id that matches no row deletes nothing and does not throw.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit {
    // With no WHERE clause, every row is removed, and observe collectors then receive an empty
    // list.
    val _sql: String = "DELETE FROM computers"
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
     * The list is empty because every ComputerRow field is a String, Int or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
