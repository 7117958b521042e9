/*
 * Declares Room access to the actions table: an abort-on-conflict insert, an append capped at the
 * newest 50 rows, a newest-first read as both a live stream and a one-shot list, and a full wipe.
 */
package dev.ralvilia

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ActionDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insert(record: ActionRecord)
    /**
     * Insert and trim run in one transaction, so the new row and the trim commit together; a bare
     * insert leaves the table untrimmed.
     */
    @Transaction
    open suspend fun append(record: ActionRecord) { insert(record); trim() }
    @Query("DELETE FROM actions WHERE id NOT IN (SELECT id FROM actions ORDER BY id DESC LIMIT 50)")
    abstract suspend fun trim()
    @Query("SELECT * FROM actions ORDER BY id DESC")
    abstract fun observe(): Flow<List<ActionRecord>>
    @Query("SELECT * FROM actions ORDER BY id DESC")
    abstract suspend fun list(): List<ActionRecord>
    @Query("DELETE FROM actions")
    abstract suspend fun clear()
}
