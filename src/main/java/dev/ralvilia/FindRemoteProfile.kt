package dev.ralvilia

import dev.ralvilia.ir.RemoteProfile

/** Looks up one stored universal-remote profile by its id. */
internal suspend fun findRemoteProfile(database: RemoteDatabase, id: String): RemoteProfile? =
    database.remotes().findFull(id)
