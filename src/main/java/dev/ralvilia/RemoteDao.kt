package dev.ralvilia

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.RemoteProfile

import java.io.File
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

@Dao
abstract class RemoteDao {

    /**
     * Equal positions fall back to newest update first.
     */
    @Query("SELECT * FROM remotes ORDER BY position ASC, lastUsed DESC")
    abstract fun observe(): Flow<List<RemoteRow>>

    /** All rows in card order. */
    @Query("SELECT * FROM remotes ORDER BY position ASC, lastUsed DESC")
    abstract suspend fun ordered(): List<RemoteRow>

    @Query("SELECT * FROM remotes ORDER BY lastUsed DESC")
    abstract suspend fun recent(): List<RemoteRow>

    @Query("SELECT * FROM remotes WHERE id = :id")
    abstract suspend fun find(id: String): RemoteRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsert(row: RemoteRow)

    @Query("DELETE FROM remotes")
    abstract suspend fun clearRows()

    @Query("DELETE FROM remotes WHERE id = :id")
    abstract suspend fun deleteRow(id: String)

    @Query("UPDATE remotes SET name = :name WHERE id = :id")
    abstract suspend fun rename(id: String, name: String)

    @Query("UPDATE remotes SET lastUsed = :now WHERE id = :id")
    abstract suspend fun touch(id: String, now: Long)

    /**
     * Persist a profile. Small profiles are stored inline in the row; large
     * profiles go to a gzipped sidecar blob and the row stores a JSON header.
     */
    open suspend fun save(profile: RemoteProfile, now: Long) {
        val prev = find(profile.id)
        // An existing row keeps its position; a new row goes after the last card, or at 0 when the
        // table is empty.
        val position = prev?.position ?: (((ordered().lastOrNull())?.position ?: -1) + 1)
        val full = ProfileCodec.encode(profile)
        val dir = RemoteBlobRegistry.dirFor(this)
        // The limit counts characters of the encoded string: 16384 or fewer stays inline, anything
        // longer moves out of the row.
        val payload = if (full.length <= INLINE_PROFILE_LIMIT) {
            // Small enough to live in the row; drop any stale sidecar blob.
            runCatching { dir?.let { File(it, blobFileName(profile.id)).delete() } }
            full
        } else if (dir != null) {
            val name = blobFileName(profile.id)
            // The blob is written before the row is upserted, so a saved header names a file
            // already on disk.
            writeGzipAtomic(File(dir, name), full)
            RemoteBlobHeader(
                file = name,
                id = profile.id,
                name = profile.name,
                deviceType = profile.deviceType,
                brand = profile.brand,
                acProtocol = profile.acProtocol,
            ).toJsonString()
        } else {
            // No blob directory: inline it gzipped and base64-encoded.
            RemoteBlobHeader(
                gzB64 = Base64.getEncoder().encodeToString(gzipCompress(full)),
                id = profile.id,
                name = profile.name,
                deviceType = profile.deviceType,
                brand = profile.brand,
                acProtocol = profile.acProtocol,
            ).toJsonString()
        }
        upsert(RemoteRow(profile.id, profile.name, payload, position, now))
    }

    /** Delete a profile and its sidecar blob. */
    open suspend fun delete(id: String) {
        RemoteBlobRegistry.dirFor(this)?.let { dir ->
            withContext(Dispatchers.IO) {
                runCatching { File(dir, blobFileName(id)).delete() }
            }
        }
        deleteRow(id)
    }

    /** Hydrate a row to its full profile. Runs on the IO dispatcher since it
     *  may hit disk and decompress. */
    suspend fun loadProfile(row: RemoteRow): RemoteProfile? =
        withContext(Dispatchers.IO) {
            // Inside withContext, plain `this` is the coroutine scope, so the DAO is named
            // explicitly.
            loadProfileOnIo(row, this@RemoteDao)
        }

    open suspend fun move(id: String, delta: Int) {
        require(delta in setOf(-1, 1))
        val list = ordered().toMutableList()
        val i = list.indexOfFirst { it.id == id }
        val j = i + delta
        // An unknown id gives i = -1; moving the first card up or the last down is a no-op.
        if (i < 0 || i >= list.size || j < 0 || j >= list.size) return
        val item = list.removeAt(i)
        list.add(j, item)
        // Renumbers every row to its list index, so gaps or duplicate positions become 0..n-1;
        // only rows whose position changed are rewritten.
        list.forEachIndexed { idx, r -> if (r.position != idx) upsert(r.copy(position = idx)) }
    }

    suspend fun findFull(id: String): RemoteProfile? =
        find(id)?.let { loadProfile(it) }

    /** Wipe every saved remote and its sidecar blob files. */
    open suspend fun clear() {
        RemoteBlobRegistry.dirFor(this)?.let { dir ->
            withContext(Dispatchers.IO) {
                // Removes every file in the directory, not only names from blobFileName.
                runCatching { dir.listFiles()?.forEach { it.delete() } }
            }
        }
        clearRows()
    }
}

/**
 * Reads the stored format RemoteDao.save writes: the profile JSON inline, or a [RemoteBlobHeader]
 * naming a gzipped file in the DAO's blob directory, or carrying the gzip itself as Base64 when
 * there was no directory. Blocking; any failure gives null.
 */
internal fun loadProfileOnIo(row: RemoteRow, dao: RemoteDao): RemoteProfile? = runCatching {
    val header = RemoteBlobHeader.parse(row.profile)
    val name = header?.file ?: header?.gzip
    val text = when {
        header == null -> row.profile
        name != null -> gzipDecompress(File(requireNotNull(RemoteBlobRegistry.dirFor(dao)), name).readBytes())
        else -> gzipDecompress(Base64.getDecoder().decode(requireNotNull(header.gzB64)))
    }
    // rename() updates only the name column, so the row's name is the one the user gave.
    ProfileCodec.decode(text).getOrThrow().copy(name = row.name)
}.getOrNull()
