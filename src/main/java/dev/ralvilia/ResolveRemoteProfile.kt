/*
 * Fetches the full remote profile for an id from the database obtained through the context.
 */
package dev.ralvilia

import android.content.Context

import dev.ralvilia.ir.RemoteProfile

internal suspend fun resolveRemoteProfile(context: Context, id: String): RemoteProfile? =
    RemoteDatabase.get(context).remotes().findFull(id)
