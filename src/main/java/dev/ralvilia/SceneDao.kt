/*
 * Room access to the scenes table: upsert, a live Flow and a one-shot list sharing
 * favorites-first-then-name order, lookup and delete by id, and clearing every row.
 */
package dev.ralvilia

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface SceneDao {
    @Upsert
    suspend fun save(scene: SceneRow)

    @Query("SELECT * FROM scenes ORDER BY favorite DESC, name ASC")
    fun observe(): Flow<List<SceneRow>>

    @Query("SELECT * FROM scenes ORDER BY favorite DESC, name ASC")
    suspend fun all(): List<SceneRow>

    @Query("SELECT * FROM scenes WHERE id = :id")
    suspend fun find(id: String): SceneRow?

    @Query("DELETE FROM scenes WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM scenes")
    suspend fun clear()
}
