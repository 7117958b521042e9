/*
 * Implements SceneDao on a RoomDatabase by preparing SQLite statements directly on a connection.
 * Writes (save, delete, clear) run through performSuspending as writable transactions, and all and
 * find run read-only without one. observe runs the same SELECT inside createFlow, watching the
 * scenes table so later writes re-run it. Each read turns rows into SceneRow the same way, with
 * favorite stored as 0 or 1, and each statement prepared here is closed in a finally block.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class SceneDao_Impl(
  __db: RoomDatabase,
) : SceneDao {
  private val __db: RoomDatabase

  /**
   * Tries the INSERT first and, if it fails on a primary-key conflict over id, runs the UPDATE
   * with the same row instead.
   */
  private val __upsertAdapterOfSceneRow: EntityUpsertAdapter<SceneRow>
  init {
    this.__db = __db
    this.__upsertAdapterOfSceneRow = EntityUpsertAdapter<SceneRow>(object : EntityInsertAdapter<SceneRow>() {
      protected override fun createQuery(): String = "INSERT INTO `scenes` (`id`,`name`,`favorite`,`payload`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SceneRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // true is stored as 1 and false as 0.
        val _tmp: Int = if (entity.favorite) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.payload)
      }
    }, object : EntityDeleteOrUpdateAdapter<SceneRow>() {
      protected override fun createQuery(): String = "UPDATE `scenes` SET `id` = ?,`name` = ?,`favorite` = ?,`payload` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SceneRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: Int = if (entity.favorite) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.payload)
        // Index 5 fills the WHERE clause with the same id bound at index 1, so the update matches
        // the existing row and its key stays unchanged.
        statement.bindText(5, entity.id)
      }
    })
  }

  /**
   * Two saves with the same id leave a single row holding the second call's name, favorite and
   * payload.
   */
  public override suspend fun save(scene: SceneRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSceneRow.upsert(_connection, scene)
  }

  public override fun observe(): Flow<List<SceneRow>> {
    val _sql: String = "SELECT * FROM scenes ORDER BY favorite DESC, name ASC"
    // Watches only the scenes table, so the list is queried again after save, delete or clear
    // changes it.
    return createFlow(__db, false, arrayOf("scenes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name before stepping, so SELECT * column order does not matter.
        // A missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<SceneRow> = mutableListOf()
        // Each step moves to the next row. An empty table returns an empty list, not null.
        while (_stmt.step()) {
          val _item: SceneRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          // Any nonzero stored value reads as true, for example 1 gives true and 0 gives false.
          _tmpFavorite = _tmp != 0
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = SceneRow(_tmpId,_tmpName,_tmpFavorite,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<SceneRow> {
    val _sql: String = "SELECT * FROM scenes ORDER BY favorite DESC, name ASC"
    // A one-time snapshot in the same order as observe, read without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: MutableList<SceneRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SceneRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _item = SceneRow(_tmpId,_tmpName,_tmpFavorite,_tmpPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun find(id: String): SceneRow? {
    val _sql: String = "SELECT * FROM scenes WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _result: SceneRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          _result = SceneRow(_tmpId,_tmpName,_tmpFavorite,_tmpPayload)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM scenes WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step runs the DELETE. An id with no row simply deletes nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM scenes"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Removes every row, so a collected observe Flow then emits an empty list.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because each column maps straight to text or an integer without converter classes.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
