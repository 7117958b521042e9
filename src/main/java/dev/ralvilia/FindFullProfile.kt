/*
 * Looks up a full profile by target id, returning the DAO's nullable result unchanged.
 */
package dev.ralvilia

import dev.ralvilia.ir.RemoteProfile

suspend fun findFullProfile(dao: RemoteDao, targetId: String): RemoteProfile? = dao.findFull(targetId)
