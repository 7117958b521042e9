/*
 * Room data access for the computers table, each list ordered by lastUsed newest first, then by
 * name; observe emits a fresh list whenever the table changes.
 */
package dev.ralvilia

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ComputerDao {
    @Query("SELECT * FROM computers ORDER BY lastUsed DESC, name ASC")
    fun observe(): Flow<List<ComputerRow>>

    @Query("SELECT * FROM computers ORDER BY lastUsed DESC, name ASC")
    suspend fun all(): List<ComputerRow>

    /**
     * A row whose primary key already exists is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(row: ComputerRow)

    @Query("DELETE FROM computers WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM computers")
    suspend fun clear()
}
