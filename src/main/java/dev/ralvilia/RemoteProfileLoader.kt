package dev.ralvilia

import dev.ralvilia.ir.RemoteProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the full remote profile on the IO dispatcher.
internal suspend fun loadRemoteProfile(db: RemoteDatabase, id: String): RemoteProfile? = withContext(Dispatchers.IO) {
    // A null from findFull is passed straight back to the caller.
    db.remotes().findFull(id)
}
