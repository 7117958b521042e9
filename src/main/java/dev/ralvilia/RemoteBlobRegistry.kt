package dev.ralvilia

import java.io.File
import java.util.WeakHashMap

/**
 * Maps a [RemoteDao] instance to its blob staging directory, tracked in
 * a [WeakHashMap] so the DAO can still be collected.
 */
object RemoteBlobRegistry {
    private val dirs = WeakHashMap<RemoteDao, File>()

    /**
     * WeakHashMap is not thread-safe, so both accessors lock on this object.
     */
    @Synchronized
    fun attach(dao: RemoteDao, dir: File) {
        dir.mkdirs()
        // Attaching the same DAO again replaces its earlier directory.
        dirs[dao] = dir
    }

    @Synchronized
    fun dirFor(dao: RemoteDao): File? = dirs[dao]
}
