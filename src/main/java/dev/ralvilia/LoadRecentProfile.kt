/*
 * Loads the profile for the first row the DAO lists as recent, or returns null when that list is
 * empty.
 */
package dev.ralvilia

import dev.ralvilia.ir.RemoteProfile

suspend fun loadRecentProfile(dao: RemoteDao): RemoteProfile? {
    val row = dao.recent().firstOrNull() ?: return null
    return dao.loadProfile(row)
}
